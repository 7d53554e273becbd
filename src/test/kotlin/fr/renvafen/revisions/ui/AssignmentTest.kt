/*
 * Runs an assignment's whole life through the parent and child screens, with the server's pulled
 * state as the check after each step. A course of two fraction lessons is uploaded first. Days are
 * counted from AndroidClock's today, and pickDay turns a day number into the date picker's own
 * label. Each switch between parent and child goes through the profiles and unlocks the parent
 * space again.
 */
package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.formatDay
import fr.renvafen.revisions.data.upsertRequest
import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.Subject
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.TrueFalse
import fr.renvafen.revisions.platform.AndroidClock
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** A parent asks for a review of two lessons (one for a part only) in three days, with a message; the child
 *  does it from the home and it shows done; reopened, the child has it again; its day changes, then it is deleted;
 *  a save while the server is stopped says why. */
class AssignmentTest : AppTestBase() {

    /**
     * maths-l1 has one theory card and one exercise, maths-l2 two of each, so asking for one part
     * of l2 changes the exercise count.
     */
    private val fractions = Subject("maths", "Maths", "📐", 0xFFFF9600L, 0xFFCD7900L, "fr-FR", listOf(
        CourseUnit("maths-u1", 1, "Nombres", listOf(CourseTheme("maths-t1", "Fractions", "🍕", 0xFFCE82FFL, 0xFFA568CCL, listOf(
            Lesson("maths-l1", "Additionner des fractions", Skill.GRAMMAR,
                listOf(TheoryCard("Même dénominateur", "On additionne les numérateurs.")), listOf(TrueFalse("1/4 + 1/4 = 1/2", true))),
            Lesson("maths-l2", "Multiplier des fractions", Skill.GRAMMAR,
                listOf(TheoryCard("Produit", "On multiplie les numérateurs entre eux."), TheoryCard("Inverse", "L'inverse échange numérateur et dénominateur.")),
                listOf(TrueFalse("On multiplie les numérateurs : 2/3 × 3/4 = 6/12", true), TrueFalse("L'inverse de 2/3 échange numérateur et dénominateur : 3/2", true)))))))))

    @Test fun parentAsksForAReviewAndTheChildDoesIt() {
        val code = activeFamily()
        ParentPhone(code).act { sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(listOf(fractions))) }
        // The app dates with AndroidClock, so the expected days use the same clock.
        val today = AndroidClock.todayEpochDay()
        launch(code)
        unlockParent()
        tap("Demander une révision")
        type("Titre", "Les fractions")
        addLesson("Additionner des fractions")
        addLesson("Multiplier des fractions")
        // Tapping the theory card 'Produit' limits maths-l2 to its first part, which the server
        // stores as part 0.
        tap("Produit")
        type("Message", "Avant le contrôle")
        pickDay(today + 3)
        tap("✓  Enregistrer")
        waitFor("📅 Pour ${formatDay(today + 3)}")
        val asked = serverState(code).assignments.single()
        assertEquals(listOf("maths-l1", "maths-l2"), asked.lessonIds)
        // Only the partial lesson appears in parts, since l1 is asked for whole.
        assertEquals(mapOf("maths-l2" to listOf(0)), asked.parts)
        assertEquals(listOf("Avant le contrôle", "Anne", "child-1"), listOf(asked.note, asked.createdBy, asked.childId))
        assertEquals(today + 3, asked.dueDay)

        tap("Quitter l'espace parents")
        tap("Léo")
        // The child's home shows the part asked for by its theory title.
        waitFor("📖 Produit", substring = true)
        tap("Les fractions")
        // One exercise from l1 and one from the Produit part give 2, not the 3 of both lessons
        // whole.
        waitFor("Exercice 1 / 2")                                     // the part asked for, not the other one
        // Both statements are true, so 'Vrai' is right each time.
        repeat(2) { tap("👍  Vrai"); tap("Vérifier"); waitFor("✅ Bravo !"); tap("Continuer") }
        tap("Terminer")
        // Finishing reports to the server in the background, so the test polls the pulled state.
        waitUntil("done on the server") { serverState(code).assignments.single().isDone }
        assertEquals(2 to 2, serverState(code).assignments.single().let { it.correct to it.total })

        // Back to the profiles, then into the parent space again.
        pressBack()
        unlockParent()
        waitFor("✅ Faite : 2/2")
        tap("Faire refaire")
        // The redo is due tomorrow, and the app offers that day by its formatted label.
        tap(formatDay(today + 1))
        // Reopening clears the done state and moves the due day.
        waitUntil("reopened") { serverState(code).assignments.single().let { !it.isDone && it.dueDay == today + 1 } }
        tap("Quitter l'espace parents")
        tap("Léo")
        waitFor("Les fractions")

        pressBack()
        unlockParent()
        tap("Modifier")
        pickDay(today + 5)
        tap("✓  Enregistrer")
        // Changing the day keeps the same single assignment, now due in five days.
        waitUntil("due day changed") { serverState(code).assignments.single().dueDay == today + 5 }
        tap("Modifier")
        tap("🗑️ Supprimer cette révision")
        tap("Supprimer")
        waitFor("Aucune révision demandée en cours.")
        assertEquals(0, serverState(code).assignments.size)

        tap("Demander une révision")
        type("Titre", "Encore")
        addLesson("Additionner des fractions")
        // With the server stopped, saving the new request reaches no one, and the app reports a
        // missing connection.
        stopServer()
        tap("✓  Enregistrer")
        waitFor("⚠️ Pas de connexion internet sur ce téléphone.")
    }

    /**
     * Adds a lesson by its row, whose text starts with the subject's emoji.
     */
    private fun addLesson(title: String) {
        tap("＋  Ajouter une leçon")
        tap("📐 $title")
    }

    /** Picks [day] in the date picker, which opens on the month of the day already chosen, else this month. */
    private fun pickDay(day: Long) {
        tap("Choisir un jour")
        // The picker labels each day in full US-English form: weekday, month, day and year.
        val label = LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))
        // Waiting for OK makes sure the dialog is open before labels are checked.
        waitFor("OK")
        // If the day's label is not visible, the picker moves one month forward, so the day must
        // lie in the opened month or the next.
        if (!shows(hasText(label))) rule.onNodeWithContentDescription("Change to next month").performClick()
        tap(label)
        tap("OK")
    }
}
