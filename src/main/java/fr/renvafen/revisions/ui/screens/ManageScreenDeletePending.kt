/*
 * Runs a pending deletion's action, turns any thrown exception into an error message, and always
 * clears the busy flag afterwards.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

internal suspend inline fun manageScreenRunPending(
    p: PendingDelete,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        p.action()
    } catch (e: Exception) {
        errorState.value = e.message ?: "Suppression impossible."
    } finally {
        busyState.value = false
    }
}
