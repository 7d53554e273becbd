/*
 * Leaves a lesson after answering its first exercise, then reopens it twice: the first time it
 * resumes at exercise 2 of 7, the second time it restarts at the first theory card.
 */
package fr.renvafen.revisions.ui

import fr.renvafen.revisions.Screen
import org.junit.Test

/** A session left in the middle is offered again: resumed where it stopped, or restarted. */
class ResumeTest : PlayTestBase() {

    @Test fun aSessionLeftInTheMiddleResumesOrRestarts() {
        startAsLeo()
        open(Screen.LessonPlay(PRESENT_PERFECT))
        tap("Suivant →")
        tap("Suivant →")
        tap("C'est parti !")
        tap("has"); check()
        waitFor("Exercice 2 / 7")
        // Leaving mid-session is what makes the next opening offer Reprendre or Recommencer.
        tap("←")
        waitFor("Salut Léo !")

        open(Screen.LessonPlay(PRESENT_PERFECT))
        waitFor("Tu en étais à l'exercice 2 sur 7.")
        tap("▶️  Reprendre")
        waitFor("Exercice 2 / 7")
        pressBack()

        open(Screen.LessonPlay(PRESENT_PERFECT))
        tap("🔄  Recommencer")
        waitFor("Fiche 1 / 3")
    }

    private companion object {
        const val PRESENT_PERFECT = "en-u1-travel-l2"
    }
}
