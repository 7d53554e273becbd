/*
 * Deletes an exam through the repository and then navigates back, with the deleting flag cleared
 * in every case.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.SyncRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteExamAndGoBack(
    sync: SyncRepository,
    exam: Exam,
    onBack: () -> Unit,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        sync.deleteExam(exam.id)
        // This is skipped when deleteExam throws, so the screen stays open to show the error.
        onBack()
    } catch (e: Exception) {
        error.value = e.message ?: "Suppression impossible."
    } finally {
        deleting.value = false
    }
}
