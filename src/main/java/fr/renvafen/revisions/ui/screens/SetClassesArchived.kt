package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.SyncRepository

/**
 * Bascule l'état archivé de plusieurs classes d'un coup : chaque classe est
 * enregistrée avec l'état archivé [archived].
 */
internal suspend fun setClassesArchived(
    classes: List<SchoolYear>,
    sync: SyncRepository,
    archived: Boolean,
): Unit {
    // Classes are saved one at a time, so a failure partway leaves the earlier classes already
    // saved.
    classes.forEach { sync.saveYear(it.copy(archived = archived)) }
}
