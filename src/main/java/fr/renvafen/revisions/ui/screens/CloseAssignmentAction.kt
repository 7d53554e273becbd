package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.SyncRepository

// Clôture d'un devoir ; les échecs sont ignorés.
internal suspend fun closeAssignmentAction(
    sync: SyncRepository,
    assignment: Assignment,
) {
    // Nothing is returned, so the caller cannot tell whether closing worked.
    runCatching { sync.closeAssignment(assignment.id) }
}
