package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Test

/** The child sees their own sessions; the parent's history filters them by course and opens one in detail. */
class HistoryTest : AppTestBase() {

    @Test fun childSeesTheSessionsAndTheParentFiltersAndOpensOne() {
        val code = activeFamily()
        launch(code)
        playedTwoLessons(code)
        tap("Léo")                                                                  // the home pulls what he played
        tap("🕘 Mes révisions")
        waitFor("Leçon : At the airport")
        waitFor("Leçon : Additionner des fractions")
        pressBack()
        pressBack()

        unlockParent()
        tap("Historique")
        rule.onAllNodesWithText("🇬🇧 Anglais")[0].performClick()                  // the course chip, above its sessions
        waitFor("1 séance(s)")
        assertFalse(shows(hasText("Leçon : Additionner des fractions")))
        tap("Leçon : At the airport")
        waitFor("❌ passeport → passport")
        waitFor("Réponse : ticket")
    }
}
