/*
 * Submits a new parent password, with the current one as proof, through the repository. On success
 * it clears all three form fields and posts a positive message.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository

private suspend fun changeParentPassword(
    repository: SyncRepository,
    newPassword: MutableState<String>,
    current: MutableState<String>,
    confirm: MutableState<String>,
    passwordMessage: MutableState<Pair<Boolean, String>?>,
    passwordBusy: MutableState<Boolean>,
) {
    try {
        repository.setParentPassword(newPassword.value, current.value)
        current.value = ""
        newPassword.value = ""
        confirm.value = ""
        passwordMessage.value = true to "Mot de passe changé."
    } catch (exc: Exception) {
        // The fields are kept for a retry, and a null exception message falls back to a fixed
        // connection text.
        passwordMessage.value = false to (exc.message ?: "Connexion impossible.")
    }
    // This is reached after success or after a caught Exception, so the busy flag drops in both
    // cases.
    passwordBusy.value = false
}
