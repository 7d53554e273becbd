package fr.renvafen.revisions

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.KeyedExercise
import fr.renvafen.revisions.data.ProgressRepository
import fr.renvafen.revisions.data.SessionItem
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.VariantMemory

// Helpers for the play session: reading and writing its flag, and recording the results of a session.
private fun readSessionFlag(flag: MutableState<Boolean?>): Boolean? { return flag.value }

private fun writeSessionFlag(flag: MutableState<Boolean?>, value: Boolean?) { flag.value = value }

private fun recordPlayResult(
    cancelled: Boolean,
    variantMemory: VariantMemory,
    session: List<KeyedExercise>,
    recordRotation: (Int, Int) -> Unit,
    progressRepository: ProgressRepository,
    profile: String,
    subject: String,
    sessionDetails: String,
    sessionContext: String,
    syncRepository: SyncRepository,
    gradeId: Int,
    lessonId: Int,
    elapsedSeconds: Int,
    firstTryCorrectness: List<Boolean?>,
    firstTryStudentAnswers: List<String?>,
    laterStudentAnswers: List<String?>,
    mostRecentCorrectness: List<Boolean?>
): Int {
    // A cancelled session records nothing, skips sync and earns zero stars.
    if (cancelled) return 0
    // Only exercises with a first-try result are counted as attempts. The firstTryCorrectness list
    // must not be longer than session, or session[index] throws.
    val attempts = firstTryCorrectness.mapIndexedNotNull { index, correct ->
        correct?.let { session[index].key to it }
    }
    variantMemory.remember(session)
    recordRotation(gradeId, lessonId)
    // The answer lists may be shorter than session; missing entries become null, and a missing or
    // null latest result counts as not correct.
    val perExercise = session.mapIndexed { index, ke ->
        SessionItem(
            ke.key,
            ke.variant,
            firstTryCorrectness.getOrNull(index),
            firstTryStudentAnswers.getOrNull(index),
            laterStudentAnswers.getOrNull(index),
            mostRecentCorrectness.getOrNull(index) == true
        )
    }
    // Progress is pushed only after this recording.
    val newStars = progressRepository.recordSession(
        profile,
        subject,
        gradeId,
        lessonId,
        elapsedSeconds,
        attempts,
        sessionDetails,
        perExercise,
        sessionContext
    )
    // Upload la progression — non-bloquant.
    syncRepository.pushProgressAsync()
    return newStars
}
