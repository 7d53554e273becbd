/*
 * Imports a fetched shared package into the given year and reports the result through Compose
 * state: completion, an error message, or the end of work.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SharedPackage
import fr.renvafen.revisions.data.SyncRepository

internal suspend inline fun importDialogImport(
    sync: SyncRepository,
    sp: SharedPackage,
    yearId: String,
    doneState: MutableState<Boolean>,
    errorState: MutableState<String>,
    workingState: MutableState<Boolean>,
) {
    try {
        sync.importShared(sp, yearId)
        // This is set only after importShared returns without throwing.
        doneState.value = true
    } catch (e: Exception) {
        errorState.value = e.message ?: "Import impossible."
    } finally {
        workingState.value = false
    }
}
