/*
 * Reopens the assignment with an optional day passed on unchanged; runCatching silently discards
 * any failure.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.SyncRepository

internal suspend fun reopenAssignmentAction(
    sync: SyncRepository,
    assignment: Assignment,
    day: Long?,
) {
    runCatching { sync.reopenAssignment(assignment.id, day) }
}
