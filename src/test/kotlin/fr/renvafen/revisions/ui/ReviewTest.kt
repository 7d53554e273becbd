package fr.renvafen.revisions.ui

import fr.renvafen.revisions.Screen
import fr.renvafen.revisions.data.CardState
import fr.renvafen.revisions.data.ChildProgress
import fr.renvafen.revisions.platform.AndroidClock
import org.junit.Assert.assertEquals
import org.junit.Test

/** The daily review offers the cards that are due (spaced repetition); a theme is practised. */
class ReviewTest : PlayTestBase() {

    @Test fun theDailyReviewOffersTheDueCardsAndAThemeIsPractised() {
        val today = AndroidClock.todayEpochDay()
        // Two days ago the passport question went wrong (box 1, due after a day); the true-or-false one is
        // well known (box 5, not due before 16 days).
        startAsLeo(ChildProgress(cards = mapOf("$AIRPORT#0" to CardState(1, today - 2, 1), "$AIRPORT#7" to CardState(5, today, 1))))
        open(Screen.DailyReview)
        waitFor("Exercice 1 / 1")
        tap("passport"); check()
        waitFor("⭐ +6")
        tap("Terminer")
        assertEquals(2, serverProgress { it.cards["$AIRPORT#0"]?.box == 2 }.cards["$AIRPORT#0"]?.box)

        open(Screen.Practice("en-u1-travel", false))
        waitFor("Exercice 1 / 12")
    }

    /** Nothing is due today; the parent's tile opens the session's end, not a crash. */
    @Test fun theParentsDailyReviewWithNothingDueEndsAtOnce() {
        startAsLeo(ChildProgress(cards = mapOf("$AIRPORT#7" to CardState(5, AndroidClock.todayEpochDay(), 1))))
        pressBack()
        unlockParent()
        tap("Révision du jour")
        waitFor("Séance terminée !")
        tap("Terminer")
        waitFor("🧰 Outils")
    }
}
