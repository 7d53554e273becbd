package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.SyncRepository

// Réglage de l'échéance du devoir.
internal suspend fun saveDayAssignment(
    sync: SyncRepository,
    assignment: Assignment,
    day: Long?,
) {
    // Only dueDay changes in the copy; a null day is saved and errors are discarded.
    runCatching { sync.saveAssignment(assignment.copy(dueDay = day)) }
}
