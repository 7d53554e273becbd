/*
 * Lists every screen the app can show as one sealed interface, so a `when` over Screen can cover
 * every case without an else branch. Screens without parameters are singleton data objects, and
 * the rest are data classes that carry their identifiers and compare equal by value.
 */
package fr.renvafen.revisions

// ── Écrans ──

sealed interface Screen {
    data object Years : Screen
    data object ChildHome : Screen
    data class SubjectDetail(val id: String) : Screen
    data class UnitDetail(val id: String) : Screen
    data class ThemePath(val id: String) : Screen
    /**
     * `part` defaults to null, so LessonPlay("a") equals LessonPlay("a", null) but not
     * LessonPlay("a", 1).
     */
    data class LessonPlay(val id: String, val part: Int? = null) : Screen
    data class LessonDetail(val lessonId: String) : Screen
    /**
     * Equality covers both fields, so the same scopeId with a different isUnit value is a distinct
     * screen.
     */
    data class Practice(val scopeId: String, val isUnit: Boolean) : Screen
    data object Profiles : Screen
    data object Settings : Screen
    data object Parent : Screen
    data object Security : Screen
    data object Family : Screen
    data object History : Screen
    data object MyHistory : Screen
    data object ReportCard : Screen
    data object Admin : Screen
    data object DailyReview : Screen
    data class AddAssignment(val lessonId: String? = null) : Screen
    data class AssignmentSession(val id: String) : Screen
    data object Manage : Screen
    data class UpdateLesson(val lessonId: String) : Screen
    data class AddExam(val createdBy: String, val editExamId: String? = null) : Screen
    data object AllExams : Screen
    data class ExamDetail(val examId: String) : Screen
    data class ExamSession(val examId: String) : Screen
    data object Scan : Screen
}
