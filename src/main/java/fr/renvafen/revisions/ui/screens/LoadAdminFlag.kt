/*
 * Sets the admin flag from the family status, and treats any failure as not admin.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.familyStatus

private suspend fun loadAdminFlag(repository: SyncRepository, isAdmin: MutableState<Boolean>) {
    isAdmin.value = runCatching { familyStatus(repository).isAdmin }.getOrDefault(false)
}
