package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.SyncRepository

/** Suppression d'une classe avec l'option de forçage par défaut. */
internal suspend fun deleteClassYear(
    sync: SyncRepository,
    cls: SchoolYear,
): Unit {
    // Here force is left at deleteYear's default, unlike forceDeleteClassYear.
    sync.deleteYear(cls.id)
}
