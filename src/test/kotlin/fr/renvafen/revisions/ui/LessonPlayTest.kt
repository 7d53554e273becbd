package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.Screen
import fr.renvafen.revisions.TestClock
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.ProgressRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * The child plays a lesson, theory then every kind of exercise, once all right and once with mistakes
 * (they come back); the summary shows the stars and the score; the lesson counts as done on the server.
 */
class LessonPlayTest : PlayTestBase() {

    @Test fun childPlaysALessonAllRightThenWithMistakes() {
        startAsLeo()
        tap("Continuer")                                                        // the next lesson, from the home
        tap("Suivant →")
        tap("C'est parti !")
        waitFor("Exercice 1 / 9")
        tap("passport"); check()                                               // multiple choice
        pairs.forEach { tap(it) }; check()                                      // pairs
        tap("Mon vol est en retard."); check()                                 // heard, then multiple choice
        tap("passport"); check()                                               // blank to fill
        listOf("Where", "is", "the", "gate?").forEach { tap(it) }; check()     // words in order
        type("Ta réponse", "luggage"); check()                                 // typed answer
        listOf("We", "board", "at", "gate", "twelve.").forEach { tap(it) }; check()
        tap("👎  Faux"); check()                                                 // true or false
        type("Ta réponse", "My passport is in my bag."); check()               // open answer, graded by the server
        waitFor("⭐ +19")
        waitFor("100 %")
        tap("Terminer")

        val progress = serverProgress { it.lessons[AIRPORT]?.completions == 1 }
        val next = ProgressRepository(MemoryStore(), TestClock()).apply { merge(progress) }.nextLesson(Catalog.allLessons)
        assertEquals("en-u1-travel-l2", next?.lesson?.id)

        open(Screen.LessonPlay(AIRPORT))
        tap("Suivant →")
        tap("C'est parti !")
        tap("ticket"); check("Bonne réponse : passport")                       // wrong: it comes back later
        listOf("vol", "luggage", "flight", "vol").forEach { tap(it) }         // one wrong pair, the left tile last
        pairs.drop(2).forEach { tap(it) }; check("❌ Pas tout à fait…")
        tap("Mon vol est en retard."); check()
        tap("passport"); check()
        listOf("Where", "is", "the", "gate?").forEach { tap(it) }; check()
        tap("Vérifier")                                                          // nothing typed: nothing to check
        assertFalse(shows(hasText("Continuer", ignoreCase = true)))
        type("Ta réponse", "luggage"); check()
        listOf("We", "board", "at", "gate", "twelve.").forEach { tap(it) }; check()
        tap("👎  Faux"); check()
        type("Ta réponse", "My passport is in my bag."); check()
        waitFor("Exercice 10 / 11")                                             // the two wrong ones come back
        tap("🚩")
        type("Ta remarque", "Il y a deux bonnes réponses")
        tap("Signaler")
        waitFor("🚩 Merci, l'exercice est signalé.")
        tap("passport"); check()
        pairs.forEach { tap(it) }; check()
        waitFor("⭐ +17")
        waitFor("77 %")
        val flagged = fromServer { state ->
            state.subjects.flatMap { it.units }.flatMap { it.themes }.flatMap { it.lessons }.single { it.id == AIRPORT }.takeIf { 0 in it.flagged }
        }
        assertEquals("Il y a deux bonnes réponses", flagged.flagNotes["0"])
    }

    private val pairs = listOf("flight", "vol", "luggage", "bagages", "ticket", "billet", "gate", "porte")
}
