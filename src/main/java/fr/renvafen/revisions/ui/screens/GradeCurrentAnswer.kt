/*
 * Grades an open text answer through the backend in the right language and records the result in
 * shared Compose state. It then passes the correctness flag to applyVerdict. Feedback and the
 * graded entry are written before the grading flag is cleared, so both are set once grading ends.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback

import fr.renvafen.revisions.data.AnsweredQuestion
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.GradeResult
import fr.renvafen.revisions.data.GradedAnswer
import fr.renvafen.revisions.data.gradeOpenAnswer
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.OpenAnswer
import fr.renvafen.revisions.model.UserAnswer

/**
 * Grades [current] (an open text answer) in the exercise's language and stores the outcome
 * at the current position, then applies the verdict.
 */
internal suspend fun gradeCurrentAnswer(
    exerciseLanguages: List<String>?,
    exerciseIndex: Int,
    language: String,
    backend: Backend,
    exercise: Exercise,
    current: UserAnswer,
    graded: SnapshotStateMap<Int, GradedAnswer>,
    feedback: MutableState<GradeResult?>,
    position: MutableIntState,
    grading: MutableState<Boolean>,
    retried: MutableSet<Int>,
    haptics: HapticFeedback,
    queue: SnapshotStateList<Int>,
    verdict: MutableState<Boolean?>,
    answer: MutableState<UserAnswer?>,
    answered: SnapshotStateMap<Int, AnsweredQuestion>,
    laterAnswers: SnapshotStateMap<Int, String>,
    firstTryCorrect: MutableIntState,
) {
    // A sub-exercise may carry its own language; otherwise the lesson's language is used.
    val gradeLanguage = exerciseLanguages?.getOrNull(exerciseIndex) ?: language
    // The casts require an OpenAnswer exercise and a UserAnswer.Text answer; anything else throws
    // ClassCastException. Any exception from grading propagates before any state below is written.
    val result = gradeOpenAnswer(
        backend,
        exercise as OpenAnswer,
        (current as UserAnswer.Text).value,
        gradeLanguage,
    )
    feedback.value = result
    // The key is position.intValue read now, before applyVerdict receives position, so the graded
    // entry belongs to the question just answered.
    graded[position.intValue] = GradedAnswer.of((current as UserAnswer.Text).value, result)
    // Grading is cleared only after feedback and the graded entry are stored.
    grading.value = false
    // Only result.correct is passed on; the full result stays in feedback and graded.
    applyVerdict(
        retried = retried,
        exerciseIndex = exerciseIndex,
        haptics = haptics,
        queue = queue,
        verdict = verdict,
        answer = answer,
        answered = answered,
        exercise = exercise,
        position = position,
        laterAnswers = laterAnswers,
        firstTryCorrect = firstTryCorrect,
        correct = result.correct,
    )
}
