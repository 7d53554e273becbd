/*
 * Deletes one scan page by its path and stores any failure message in the error state; no busy
 * flag is touched.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.data.ScanPage
import fr.renvafen.revisions.data.SyncRepository

internal suspend fun deleteScanPageAndReport(
    repository: SyncRepository,
    page: ScanPage,
    error: MutableState<String?>,
) {
    runCatching { repository.deleteScanPage(page.path) }
        .onFailure { error.value = it.message }
}
