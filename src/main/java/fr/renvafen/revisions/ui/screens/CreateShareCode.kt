/*
 * Asks the repository for a share code for the target and writes the outcome into the caller's
 * states: the code into token, or the exception message or a fallback into error.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository

suspend fun createShareCode(
    sync: SyncRepository,
    target: ShareTarget,
    includePhotos: MutableState<Boolean>,
    token: MutableState<String>,
    error: MutableState<String>,
    creating: MutableState<Boolean>
) {
    try {
        val code = sync.createShare(target.kind, target.id, target.title, includePhotos.value)
        token.value = code
    } catch (err: Exception) {
        error.value = err.message ?: "Création du code impossible."
    } finally {
        // Runs after success or failure, so the creating flag is always cleared.
        creating.value = false
    }
}
