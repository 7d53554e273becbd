package fr.renvafen.revisions

import androidx.compose.runtime.Composable
import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.ProgressRepository
import fr.renvafen.revisions.data.ReviewPlanner
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.platform.LocalPlatform
import fr.renvafen.revisions.platform.Platform

// Private helpers used by the screen content, which push navigation entries, build sessions
// and record completions, plus the composable accessor for the current platform.

private fun openAddExam(navigator: Navigator, childId: String) =
    navigator.push(Screen.AddExam(childId))

/**
 * Progress is read from the repository at call time, and the caller supplies the time.
 */
private fun assignmentSession(
    assignment: Assignment,
    repository: ProgressRepository,
    nowMillis: Long,
) = Assignment.session(assignment, repository.progress, nowMillis)

/**
 * The time is read from the platform clock at call time, so the completion is stamped when the
 * session ends.
 */
private fun completeAssignment(
    repository: SyncRepository,
    assignment: Assignment,
    platform: Platform,
    score: Int,
    durationSec: Int,
) = repository.completeAssignmentAsync(
    assignment.id,
    score,
    durationSec,
    platform.clock.nowMillis(),
)

private fun openLessonPlay(navigator: Navigator, screen: Screen.LessonDetail) =
    navigator.push(Screen.LessonPlay(screen.lessonId))

/**
 * The flag tells Practice which kind of id it gets: true for a unit id, false for a theme id.
 */
private fun openPracticeForUnit(navigator: Navigator, unit: CourseUnit) =
    navigator.push(Screen.Practice(unit.id, true))

private fun openPracticeForTheme(navigator: Navigator, theme: CourseTheme) =
    navigator.push(Screen.Practice(theme.id, false))

private fun examSession(
    exam: Exam,
    repository: ProgressRepository,
    nowMillis: Long,
) = ReviewPlanner.examSession(exam, Catalog.subjects, repository.progress, nowMillis)

private fun openExamSession(navigator: Navigator, screen: Screen.ExamDetail) =
    navigator.push(Screen.ExamSession(screen.examId))

private fun openAddExamForExam(navigator: Navigator, screen: Screen.ExamDetail) =
    navigator.push(Screen.AddExam("", screen.examId))

/**
 * Reading a CompositionLocal only works during composition, so callers must themselves be
 * composable.
 */
@Composable
private fun platform(): Platform = LocalPlatform.current
