/*
 * Copies a subject into another school year by handing both ids to the repository, and reports any
 * failure through the shared error state.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Subject

internal suspend fun copySubject(
    repository: SyncRepository,
    subject: Subject,
    target: SchoolYear,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        repository.copySubject(subject.id, target.id)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Runs after success or failure alike, so busy always ends false.
        busy.value = false
    }
}
