package fr.renvafen.revisions.ui

import android.speech.tts.TextToSpeech
import fr.renvafen.revisions.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** J13: a theory card is read aloud, each part with its voice; a tapped word is heard and translated to French. */
class SpeechTest : PlayTestBase() {

    @Test fun theoryIsReadAloudAndATappedWordIsHeardAndTranslated() {
        startAsLeo()
        open(Screen.LessonPlay(AIRPORT))
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance() as TextToSpeech)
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
    }
}
