/*
 * Merges two subjects by handing both ids to the repository, subject first and twin second, and
 * reports failures through error.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Subject

internal suspend fun mergeSubjects(
    repository: SyncRepository,
    subject: Subject,
    twin: Subject,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        repository.mergeSubject(subject.id, twin.id)
    } catch (e: Exception) {
        // An exception without a message stores null here.
        error.value = e.message
    } finally {
        busy.value = false
    }
}
