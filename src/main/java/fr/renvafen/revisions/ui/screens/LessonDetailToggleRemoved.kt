/*
 * Wraps toggleRemoved as an (Int, Boolean) -> Unit value that holds the scope, repository, lesson
 * and error state passed on each call.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Lesson
import kotlinx.coroutines.CoroutineScope

internal class LessonDetailToggleRemoved(
    private val scope: CoroutineScope,
    private val sync: SyncRepository,
    private val lesson: Lesson,
    private val error: MutableState<String?>,
) : Function2<Int, Boolean, Unit> {
    /**
     * Both arguments are forwarded unchanged and in order.
     */
    override fun invoke(p1: Int, p2: Boolean) {
        toggleRemoved(scope, sync, lesson, error, p1, p2)
    }
}
