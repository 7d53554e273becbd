/*
 * Asks the repository for more variants of one lesson by its id, and clears busy whether or not
 * the call succeeds.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Lesson

internal suspend fun generateVariants(
    repository: SyncRepository,
    lesson: Lesson,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        repository.generateMoreVariants(lesson.id)
    } catch (e: Exception) {
        // Falls back to a fixed message when the exception carries none, so error is never set to
        // null here.
        error.value = e.message ?: "Création des variantes impossible."
    } finally {
        busy.value = false
    }
}
