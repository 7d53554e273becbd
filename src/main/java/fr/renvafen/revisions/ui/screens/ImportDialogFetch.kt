/*
 * Fetches the shared package for the code in tokenState from the backend, and puts either the
 * package or an error message into Compose state.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SharedPackage
import fr.renvafen.revisions.data.SyncRepository

internal suspend inline fun importDialogFetch(
    sync: SyncRepository,
    tokenState: MutableState<String>,
    pkgState: MutableState<SharedPackage?>,
    errorState: MutableState<String>,
    workingState: MutableState<Boolean>,
) {
    try {
        val pkg = fr.renvafen.revisions.data.Sharing.fetch(sync.backend, tokenState.value)
        pkgState.value = pkg
    } catch (e: Exception) {
        errorState.value = e.message ?: "Lecture du code impossible."
    } finally {
        // This runs on both success and failure, so the busy flag is cleared even when fetch
        // throws.
        workingState.value = false
    }
}
