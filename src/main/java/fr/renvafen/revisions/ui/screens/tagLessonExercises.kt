/*
 * Asks the repository to tag a lesson's exercises when they look out of sync with its cards.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Lesson
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.tagLessonExercises(
    selected: List<Int>?,
    lesson: Lesson,
    busy: MutableState<Boolean>,
    sync: SyncRepository,
) {
    // For example, a selection with 3 cards and 2 exercises triggers tagging, while a null
    // selection never does.
    val missing = selected != null && lesson.exerciseCards.size != lesson.exercises.size
    if (missing) {
        busy.value = true
        // Any failure is swallowed, so busy is always reset on the next line.
        runCatching { sync.tagExercises(lesson.id) }
        busy.value = false
    }
}
