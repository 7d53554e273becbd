/*
 * Records a grade as a coroutine body. In link mode with an existing exam, it grades that exam.
 * Otherwise it first creates a new exam dated day, assigned only to this child, and then grades
 * it. Exceptions end up in the error state.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.DEFAULT_REMINDER_TIMES
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.SyncRepository
import kotlinx.coroutines.CoroutineScope

private class ReportCardSaveAction(
    private val linked: Exam?,
    private val sync: SyncRepository,
    private val childId: String,
    private val score: Double,
    private val max: Double,
    private val day: Long,
    private val linkMode: MutableState<Boolean>,
    private val subjectId: MutableState<String?>,
    private val title: MutableState<String>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Both conditions must hold. With link mode on but linked null, the code falls through
            // and creates a new exam.
            if (linkMode.value && linked != null) {
                sync.setGrade(linked.id, childId, score, max)
            } else {
                val exam = Exam(
                    id = Catalog.newExamId(),
                    subjectId = subjectId.value!!,
                    title = title.value.trim(),
                    day = day,
                    lessonIds = emptyList(),
                    createdDay = day,
                    createdBy = "",
                    reminderTimes = DEFAULT_REMINDER_TIMES,
                    childIds = listOf(childId),
                )
                sync.saveExam(exam)
                // If setGrade throws here, the exam saved on the line before stays saved.
                sync.setGrade(exam.id, childId, score, max)
            }
        } catch (e: Exception) {
            // Used when the exception has no message.
            error.value = e.message ?: "Enregistrement impossible."
        }
    }
}
