/*
 * Works the same as a function-type subclass: each call hands the stored scope, repository, lesson
 * and error state to toggleRemoved, along with the caller's index and flag.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Lesson
import kotlinx.coroutines.CoroutineScope

internal class LessonDetailToggleRemovedAlt(
    private val scope: CoroutineScope,
    private val sync: SyncRepository,
    private val lesson: Lesson,
    private val error: MutableState<String?>,
) : (Int, Boolean) -> Unit {
    override fun invoke(absolute: Int, removed: Boolean) {
        toggleRemoved(scope, sync, lesson, error, absolute, removed)
    }
}
