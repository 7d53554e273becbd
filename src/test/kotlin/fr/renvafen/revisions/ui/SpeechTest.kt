package fr.renvafen.revisions.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import fr.renvafen.revisions.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** A theory card is read aloud, each part with its voice; a tapped word is heard and translated to French. */
class SpeechTest : PlayTestBase() {

    @Test fun theoryIsReadAloudAndATappedWordIsHeardAndTranslated() {
        startAsLeo()
        open(Screen.LessonPlay(AIRPORT))
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tap("🔊")
        waitFor("⏹")
        assertTrue(engine.spokenTextList.containsAll(listOf("À l'aéroport ✈️", "passport", "passeport")))

        tap("passport")
        waitFor("→ passeport")
        assertEquals("passport", engine.lastSpokenText)
        assertEquals(Locale.UK, engine.currentLanguage)
        tap("Fermer")
        tap("boarding pass")
        waitFor("Traduction impossible", substring = true)
        tap("Fermer")

        // A long press that stays on one word, here "What" of "What's", translates the sentence around it.
        open(Screen.LessonPlay("en-u1-travel-l3"))
        val sentence = "What's your name, please?"
        waitFor(sentence)
        val node = rule.onNodeWithText(sentence)
        node.performTouchInput { down(Offset(width * 0.05f, centerY)) }
        idle(1_000)
        node.performTouchInput { moveBy(Offset(2f, 0f)); up() }
        waitUntil("the sentence's dialog") { rule.onAllNodesWithText(sentence).fetchSemanticsNodes().size == 2 }
    }
}
