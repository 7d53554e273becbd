/*
 * Revokes a share by its code, stores a failure message in the error state and clears the busy
 * flag afterwards.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.data.ShareInfo
import fr.renvafen.revisions.data.SyncRepository

internal suspend fun revokeAndReport(
    repository: SyncRepository,
    share: ShareInfo,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        repository.revokeShare(share.code)
    } catch (e: Exception) {
        // The fixed French text is used when the exception has no message.
        error.value = e.message ?: "Désactivation impossible."
    } finally {
        busy.value = false
    }
}
