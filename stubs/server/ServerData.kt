// Stand-in server (see StubServer.kt): the state it keeps, per family, and its JSON form.
package fr.renvafen.revisions.server

import fr.renvafen.revisions.data.AdminSettings
import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.ChildProgress
import fr.renvafen.revisions.data.CreditEntry
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.FamilySettings
import fr.renvafen.revisions.data.Member
import fr.renvafen.revisions.data.RemoteProgress
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.ScanRecord
import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.ShareInfo
import fr.renvafen.revisions.data.SubjectRow
import fr.renvafen.revisions.data.ThemeRow
import fr.renvafen.revisions.data.UnitRow
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Subject
import kotlinx.serialization.Serializable

/** A lesson with its place in the tree; the lesson keeps its server-side flags, notes, logs and variants. */
@Serializable
data class LessonRecord(var themeId: String, var position: Int, var lesson: Lesson)

/** One installation of the app, from `ping`. */
@Serializable
data class Install(val platform: String = "", val version: String = "", val lastSeen: Long = 0)

@Serializable
data class FamilyRecord(
    val id: String,
    var code: String,
    var name: String,
    var status: String = "pending",
    var contact: String = "",
    val createdAt: String = "",
    var activatedAt: String? = null,
    var passwordHash: String? = null,
    /** Wrong parent passwords in a row, and the time until which the password is refused after 5. */
    var passwordFailures: Int = 0,
    var passwordLockedUntil: Long = 0,
    val parentTokens: MutableList<String> = mutableListOf(),
    /** Device token → device name. */
    val devices: MutableMap<String, String> = mutableMapOf(),
    val subjects: MutableList<SubjectRow> = mutableListOf(),
    val units: MutableList<UnitRow> = mutableListOf(),
    val themes: MutableList<ThemeRow> = mutableListOf(),
    val lessons: MutableList<LessonRecord> = mutableListOf(),
    val scans: MutableList<ScanRecord> = mutableListOf(),
    /** Scan page path → JPEG bytes in Base64. */
    val images: MutableMap<String, String> = mutableMapOf(),
    var nextPage: Int = 1,
    val progress: MutableMap<String, ChildProgress> = mutableMapOf(),
    val exams: MutableList<Exam> = mutableListOf(),
    val members: MutableList<Member> = mutableListOf(),
    val shares: MutableList<ShareInfo> = mutableListOf(),
    val years: MutableList<SchoolYear> = mutableListOf(),
    val assignments: MutableList<Assignment> = mutableListOf(),
    var appSettings: FamilySettings = FamilySettings(),
    /** null = no limit. */
    var aiCreditCents: Int? = null,
    /** Month ("2025-03") → cents spent / number of calls. */
    val aiSpent: MutableMap<String, Int> = mutableMapOf(),
    val aiCalls: MutableMap<String, Int> = mutableMapOf(),
    val credits: MutableList<CreditEntry> = mutableListOf(),
    /** Install id → install. */
    val installs: MutableMap<String, Install> = mutableMapOf(),
) {
    /** The course tree, each level in its position order. */
    fun tree(): List<Subject> = subjects.sortedBy { it.position }.map { s ->
        Subject(
            s.id, s.name, s.emoji, s.color, s.shadow, s.language,
            units.filter { it.subjectId == s.id }.sortedBy { it.position }.map { u ->
                CourseUnit(u.id, u.number, u.title, themes.filter { it.unitId == u.id }.sortedBy { it.position }.map { t ->
                    CourseTheme(t.id, t.name, t.emoji, t.color, t.shadow,
                        lessons.filter { it.themeId == t.id }.sortedBy { it.position }.map { it.lesson })
                })
            },
            s.unitLabel, s.childIds, s.yearId,
        )
    }

    fun state(shareToken: String? = null) = RemoteState(
        subjects = tree(),
        scans = scans.toList(),
        progress = progress.map { (childId, data) -> RemoteProgress(childId, data) },
        exams = exams.toList(),
        members = members.sortedBy { it.position },
        shares = shares.toList(),
        years = years.sortedBy { it.position },
        assignments = assignments.toList(),
        appSettings = appSettings,
        shareToken = shareToken,
    )

    fun lesson(id: String?): LessonRecord =
        lessons.firstOrNull { it.lesson.id == id } ?: throw ApiError(404, "not_found", "Leçon introuvable.")

    /** The language of the subject holding [lessonId] ("fr-FR" if unknown). */
    fun languageOf(lessonId: String): String {
        val themeId = lessons.firstOrNull { it.lesson.id == lessonId }?.themeId
        val unitId = themes.firstOrNull { it.id == themeId }?.unitId
        val subjectId = units.firstOrNull { it.id == unitId }?.subjectId
        return subjects.firstOrNull { it.id == subjectId }?.language ?: "fr-FR"
    }

    /** Removes a subject, unit, theme or lesson with everything under it. */
    fun deleteNode(kind: String?, id: String?) {
        when (kind) {
            "subject" -> {
                units.filter { it.subjectId == id }.forEach { deleteNode("unit", it.id) }
                subjects.removeAll { it.id == id }
            }
            "unit" -> {
                themes.filter { it.unitId == id }.forEach { deleteNode("theme", it.id) }
                units.removeAll { it.id == id }
            }
            "theme" -> {
                lessons.removeAll { it.themeId == id }
                themes.removeAll { it.id == id }
            }
            "lesson" -> lessons.removeAll { it.lesson.id == id }
            else -> throw ApiError(400, "bad_request", "Type d'élément inconnu : $kind")
        }
    }
}

@Serializable
data class ServerData(
    val families: MutableList<FamilyRecord> = mutableListOf(),
    var adminFamilyId: String? = null,
    var settings: AdminSettings = AdminSettings(),
    var adminCodeHash: String? = null,
    var adminCodeEnabled: Boolean = false,
    val adminTokens: MutableList<String> = mutableListOf(),
    var nextCreditId: Long = 1,
)
