/*
 * Fetches a new family code, saves it in settings and exposes it in newCode; a thrown Exception
 * sets codeError instead.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.SyncRepository

internal suspend fun changeFamilyCodeFromScreen(
    sync: SyncRepository,
    settings: AppSettings,
    newCode: MutableState<String>,
    codeError: MutableState<String>,
    codeBusy: MutableState<Boolean>,
) {
    try {
        val code = sync.changeFamilyCode()
        settings.updateFamilyCode(code)
        newCode.value = code
    } catch (e: Exception) {
        codeError.value = e.message ?: "Connexion impossible."
    }
    // Reached after success or a caught Exception, so the busy flag clears.
    codeBusy.value = false
}
