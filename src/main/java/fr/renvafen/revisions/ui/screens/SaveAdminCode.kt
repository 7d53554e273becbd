/*
 * Turns the admin code on: it unlocks with the typed code when a code already exists, or creates
 * it otherwise, then enables it and stores the returned status.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.AdminCodeStatus
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminSetCode
import fr.renvafen.revisions.data.adminSetCodeEnabled
import fr.renvafen.revisions.data.adminUnlock

internal suspend fun saveAdminCode(
  codeSet: Boolean,
  sync: SyncRepository,
  newCode: MutableState<String>,
  status: MutableState<AdminCodeStatus?>,
  enabling: MutableState<Boolean>,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  runCatching {
    val code = newCode.value
    // An existing code must be unlocked first; otherwise the code is created.
    if (codeSet) {
      sync.adminUnlock(code)
    } else {
      adminSetCode(sync, code, null)
    }
    // Reached only if the unlock or the creation did not throw; its result becomes status.
    sync.adminSetCodeEnabled(true)
  }.onSuccess {
    status.value = it
    enabling.value = false
  }.onFailure {
    error.value = it.message
  }
  busy.value = false
}
