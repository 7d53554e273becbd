package fr.renvafen.revisions.data

/** Créneau de rappel d'un jour (epochDay), en minutes depuis minuit ; [examId] si c'est une séance d'examen. */
data class ReminderSlot(
    val day: Long,
    val minutes: Int,
    val examId: String?,
)
