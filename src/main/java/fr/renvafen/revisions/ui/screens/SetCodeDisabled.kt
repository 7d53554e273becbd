/*
 * Turns the admin code off via the repository; success stores the returned status, and failure
 * stores only the exception message and leaves codeStatus unchanged.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.AdminCodeStatus
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminSetCodeEnabled

suspend fun setCodeDisabled(repository: SyncRepository, codeStatus: MutableState<AdminCodeStatus?>, error: MutableState<String?>) {
    runCatching { repository.adminSetCodeEnabled(false) }
        .onSuccess { codeStatus.value = it }
        .onFailure { error.value = it.message }
}
