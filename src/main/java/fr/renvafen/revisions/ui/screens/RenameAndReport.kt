/*
 * Sends the edited title, number and unit label for a pending rename to the repository, reports
 * failure and always clears the busy flag afterwards.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.data.SyncRepository

internal suspend fun renameAndReport(
    repository: SyncRepository,
    rename: PendingRename,
    title: MutableState<String>,
    number: MutableState<String>,
    unitLabel: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        repository.rename(
            rename.kind,
            rename.id,
            title.value.trim(),
            number.value.toIntOrNull(),
            unitLabel.value.trim().ifBlank { null },
        )
    } catch (e: Exception) {
        error.value = e.message ?: "Modification impossible."
    } finally {
        busy.value = false
    }
}
