/*
 * Runs one repository call on a subject, picked by the copy flag: a true flag duplicates it into
 * the target year and a false one moves it there.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.data.SyncRepository

internal suspend fun copyOrSetYearAndReport(
    repository: SyncRepository,
    subjectId: String,
    to: String,
    copy: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        if (copy.value) {
            repository.copySubject(subjectId, to)
        } else {
            repository.setSubjectYear(subjectId, to)
        }
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs in finally, so the busy flag is cleared whether the call succeeds or fails and sets
        // the error message.
        busy.value = false
    }
}
