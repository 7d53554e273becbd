/*
 * Holds one request payload whose required action string is the only property without a default.
 * All other properties are optional arguments that default to null, so a caller sets action and
 * fills in only the fields that the chosen action uses. Nested values such as rows, progress,
 * exams, members, years and settings are carried as their own types.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * The serializer generated here lets decoding accept input that omits any property except action,
 * because each of those properties has a null default. Input without an action value cannot be
 * decoded.
 */
@Serializable
data class ApiRequest(
    val action: String,
    val subjects: List<SubjectRow>? = null,
    val units: List<UnitRow>? = null,
    val themes: List<ThemeRow>? = null,
    val lessons: List<LessonRow>? = null,
    val kind: String? = null,
    val id: String? = null,
    val scanId: String? = null,
    val unitId: String? = null,
    val lessonId: String? = null,
    val childId: String? = null,
    val data: ChildProgress? = null,
    val exam: fr.renvafen.revisions.data.Exam? = null,
    val index: Int? = null,
    val flagged: Boolean? = null,
    val member: fr.renvafen.revisions.data.Member? = null,
    val examId: String? = null,
    val score: Double? = null,
    val maxScore: Double? = null,
    val title: String? = null,
    val includePhotos: Boolean? = null,
    val code: String? = null,
    val photos: List<List<String>>? = null,
    val password: String? = null,
    val currentPassword: String? = null,
    val newPassword: String? = null,
    val year: SchoolYear? = null,
    val fromYearId: String? = null,
    val toYearId: String? = null,
    val withCourses: Boolean? = null,
    val assignment: Assignment? = null,
    val variant: Int? = null,
    val deviceToken: String? = null,
    val deviceName: String? = null,
    val note: String? = null,
    val dueDay: Long? = null,
    val correct: Int? = null,
    val total: Int? = null,
    val appSettings: FamilySettings? = null,
    val installId: String? = null,
    val intoId: String? = null,
    val force: Boolean? = null,
    val removed: Boolean? = null,
    val platform: String? = null,
    val version: String? = null,
    val enabled: Boolean? = null
)
