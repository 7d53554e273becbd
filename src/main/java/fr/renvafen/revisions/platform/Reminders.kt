package fr.renvafen.revisions.platform

/** Rappels de révision. */
interface Reminders {
    /** Active les rappels pour l'enfant [childId]. */
    fun enable(childId: String)

    /** Reprogramme les rappels (après un changement des données). */
    fun reschedule()
}
