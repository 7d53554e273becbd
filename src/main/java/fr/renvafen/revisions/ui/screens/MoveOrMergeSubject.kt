/*
 * Moves a subject to the target school year or merges it there, in one repository call with the
 * subject and year ids, so the repository decides which happens.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Subject

internal suspend fun moveOrMergeSubject(
    repository: SyncRepository,
    subject: Subject,
    target: SchoolYear,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        repository.moveOrMergeSubject(subject.id, target.id)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Sits in finally, so busy resets on both success and failure.
        busy.value = false
    }
}
