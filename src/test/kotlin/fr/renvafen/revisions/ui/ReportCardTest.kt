/*
 * Seeds a family through ParentPhone, then drives the parent's report card. An English exam is
 * graded from its prompt and a free-form grade is added. The shown percentages and averages are
 * checked against the server before the archived year's tab is opened.
 */
package fr.renvafen.revisions.ui

import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.SampleData
import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.upsertRequest
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.platform.AndroidClock
import org.junit.Assert.assertEquals
import org.junit.Test

/** The parent grades a past exam 15/20 and a free-form one; the averages follow; last year's grades show. */
class ReportCardTest : AppTestBase() {

    @Test fun parentGradesAnExamAndAFreeOneThenLooksAtLastYear() {
        val code = activeFamily()
        val today = AndroidClock.todayEpochDay()
        val history = Subject("hist", "Histoire", "🏛️", 0xFFFF9600L, 0xFFCD7900L, "fr-FR", listOf(
            CourseUnit("hist-u1", 1, "Antiquité", listOf(CourseTheme("hist-t1", "Rome", "🏛️", 0xFFCE82FFL, 0xFFA568CCL, listOf(
                Lesson("hist-l1", "La République", Skill.VOCABULARY, emptyList(), listOf(TrueFalse("Rome a eu des rois.", true)))))))),
            yearId = "y1")
        ParentPhone(code).act {
            sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(SampleData.subjects + history))
            sync.saveYear(SchoolYear("y1", "2025-2026", childIds = listOf("child-1"), archived = true, position = 0))
            sync.saveYear(SchoolYear("y2", "2026-2027", childIds = listOf("child-1"), position = 1))
            // Dated 200 days ago in subject hist, which belongs to the archived year y1, so its
            // 12/20 shows only under the 2025-2026 tab at the end.
            sync.saveExam(Exam("e-old", "hist", "Les Romains", today - 200, emptyList(), today - 210, childIds = listOf("child-1")))
            sync.setGrade("e-old", "child-1", 12.0, 20.0)
            // Dated yesterday, this exam is the one the report card asks about with "Comment s'est
            // passé le contrôle ?".
            sync.saveExam(Exam("e-en", "en", "Vocabulaire", today - 1, listOf("en-u1-travel-l1"), today - 8, childIds = listOf("child-1")))
        }
        launch(code)
        unlockParent()
        tap("Bulletin")
        waitFor("Comment s'est passé le contrôle ?")
        tap("Saisir la note ›")
        tap("Saisir la note")
        type("Note", "15")
        tap("Enregistrer")
        waitFor("Note : 15/20 · 75 %")
        pressBack()
        waitFor("15/20 · 75 %")

        tap("＋  Ajouter une note")
        type("Intitulé", "Dictée")
        type("Note", "10")
        tap("Enregistrer")
        waitFor("Dictée")
        // The English average over 15/20 and the Dictée's 10/20: (15 + 10) / 2 = 12.5 out of 20,
        // that is 62.5 %, shown rounded as 63 %.
        waitFor("63 % · 12,5/20")
        // Both the graded exam and the free-form Dictée count, so the free grade is stored as an
        // English exam graded for child-1.
        assertEquals(2, serverState(code).exams.count { it.grades["child-1"] != null && it.subjectId == "en" })

        tap("🎓 2025-2026")
        waitFor("Les Romains")
        waitFor("12/20 · 60 %")
    }
}
