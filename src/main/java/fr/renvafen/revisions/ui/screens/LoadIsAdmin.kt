/*
 * Sets a Compose state from the family status's isAdmin flag, falling back to false when any error
 * is thrown.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.familyStatus

internal suspend fun loadIsAdmin(sync: SyncRepository, state: MutableState<Boolean>) {
    state.value = try { familyStatus(sync).isAdmin } catch (_: Throwable) { false }
}
