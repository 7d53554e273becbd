/*
 * Creates exercises for the chosen cards of a lesson through the repository, then clears the busy
 * flag.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Lesson
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.addSelectedExercises(
    sync: SyncRepository,
    lesson: Lesson,
    selected: List<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        sync.addExercisesForCards(lesson.id, selected)
    } catch (e: Exception) {
        // A failure is shown in the error state, and a null message falls back to a fixed French
        // text.
        error.value = e.message ?: "Création impossible."
    }
    busy.value = false
}
