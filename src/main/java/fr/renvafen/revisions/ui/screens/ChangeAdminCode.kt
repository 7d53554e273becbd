/*
 * Submits the new admin code with the current one, then either closes the change form or records
 * the failure message.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminSetCode

internal suspend fun changeAdminCode(
  sync: SyncRepository,
  newCode: MutableState<String>,
  current: MutableState<String>,
  changing: MutableState<Boolean>,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  runCatching { adminSetCode(sync, newCode.value, current.value) }
    .onSuccess { changing.value = false }
    .onFailure { error.value = it.message }
  // Cleared after either outcome, because runCatching stops a failure from skipping this line.
  busy.value = false
}
