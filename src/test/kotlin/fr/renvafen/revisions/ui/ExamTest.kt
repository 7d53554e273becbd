/*
 * Runs one exam through its whole life on top of PlayTestBase's Léo session, so code is the family
 * that startAsLeo created. The parent creates the exam through the date and time pickers. After
 * each change made on screen, the test reads the server state to confirm it: the saved exam, a day
 * skipped then restored, and the final deletion. In between, the child's home offers the exam and
 * starts its review session.
 */
package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import fr.renvafen.revisions.Screen
import fr.renvafen.revisions.platform.AndroidClock
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** A parent adds an exam (day, reminder time, two lessons); it shows in the list and on the child's home;
 *  a planned day is skipped then restored; the child prepares it as a session; the parent deletes it. */
class ExamTest : PlayTestBase() {

    @Test fun parentPlansAnExamTheChildPreparesItAndItIsDeleted() {
        startAsLeo()
        val today = AndroidClock.todayEpochDay()
        pressBack()
        unlockParent()
        tap("Ajouter un contrôle")
        type("Intitulé du contrôle", "Contrôle d'anglais")
        tap("Changer le jour")
        rule.onNodeWithContentDescription("Switch to text input mode").performClick()
        // The picker's text mode takes digits only, month then day then year, here for the day
        // five days from today.
        replace("Date", LocalDate.ofEpochDay(today + 5).format(DateTimeFormatter.ofPattern("MMddyyyy")))
        tap("OK")
        tap("Lundi")
        waitFor("Rappel du lundi")
        // The first editable field inside the reminder dialog gets 18, which the exam form then
        // shows as 🔔 18:00.
        rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextReplacement("18")
        tap("OK")
        waitFor("🔔 18:00")
        tap("At the airport")
        tap("Present perfect")
        tap("Enregistrer")
        waitFor("🧰 Outils")
        val saved = serverState(code).exams.single()
        // Reminder times are minutes after midnight, so 18:00 is 18 * 60 = 1080; the two lesson
        // ids are the two lessons tapped above.
        assertEquals(listOf(today + 5, 2L, 18 * 60L), listOf(saved.day, saved.lessonIds.size.toLong(), saved.reminderTimes[0].toLong()))

        tap("Contrôles")
        tap("🇬🇧 Contrôle d'anglais")
        waitFor("Séances prévues")
        rule.onAllNodesWithText("Sauter")[0].performClick()
        waitFor("(sautée)", substring = true)
        // The first planned session is today's, so skipping it stores exactly [today].
        assertEquals(listOf(today), serverState(code).exams.single().skippedDays)
        tap("Rétablir")
        waitUntil("the day never came back") { !shows(hasText("(sautée)", substring = true)) }
        waitUntil("the server kept the skipped day") { serverState(code).exams.single().skippedDays.isEmpty() }

        pressBack()
        pressBack()
        tap("Quitter l'espace parents")
        tap("Léo")
        waitFor("Contrôle d'anglais", substring = true)
        tap("▶ Séance de révision du jour")
        waitFor("Exercice 1 /", substring = true)
        // Leaves the running session by resetting the navigator to the profile list, where the
        // parent space can be unlocked again.
        activity { it.navigator.resetTo(Screen.Profiles) }

        unlockParent()
        tap("Contrôles")
        tap("🇬🇧 Contrôle d'anglais")
        tap("Supprimer le contrôle")
        tap("Supprimer")
        waitFor("Aucun contrôle pour l'instant.")
        assertEquals(0, serverState(code).exams.size)
    }
}
