/*
 * Sets the lesson up on the server before the parent opens it: the sample course is upserted,
 * extra variants are generated for the airport lesson, and exercises 3 and 6 are flagged with
 * notes. The parent removes an exercise, then restores it, and checks the player's count each
 * time. After both flags are dealt with, the server state must show no flags, the original
 * exercise 3 and no variant under key 6.
 */
package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.SampleData
import fr.renvafen.revisions.data.upsertRequest
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * From the dashboard, a lesson's detail: an exercise removed no longer comes up in the player and comes back once
 * restored; the exercises a child flagged show in their dialog, where one's flag is cleared and the other is replaced.
 */
class LessonDetailTest : AppTestBase() {

    @Test fun parentRemovesAndRestoresAnExerciseThenDealsWithTheFlags() {
        val code = activeFamily()
        launch(code)
        ParentPhone(code).act {
            sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(SampleData.subjects))
            sync.generateMoreVariants(AIRPORT)
            sync.setFlagged(AIRPORT, 3, true, "Deux réponses possibles")
            sync.setFlagged(AIRPORT, 6, true, "Trop dur")
        }
        unlockParent()
        // The flags were set after launch, so the dashboard is refreshed before the lesson is
        // opened.
        tap("🔄")
        tap("🇬🇧 At the airport")
        tap("🔎 Détail de la leçon")
        waitFor("6 exercice(s) proposé(s) · 🚩 2 signalé(s)", substring = true)
        rule.onAllNodesWithText("🗑 Retirer")[0].performScrollTo().performClick()
        waitFor("↩ Remettre")
        tryLesson()
        // With the first exercise removed, the player counts 5 and opens on the pairs; once it is
        // restored, the player counts 6 and opens on the translation choice.
        waitFor("Exercice 1 / 5")
        waitFor("Associe les paires")
        pressBack()
        tap("↩ Remettre")
        waitUntil("the exercise never came back") { !shows(hasText("↩ Remettre")) }
        tryLesson()
        waitFor("Exercice 1 / 6")
        waitFor("Choisis la bonne traduction")
        pressBack()
        pressBack()

        tap("Voir")
        waitFor("💬 « Deux réponses possibles »")
        rule.onAllNodesWithText("Retirer le signalement")[0].performScrollTo().performClick()
        waitUntil("the first flag stays") { !shows(hasText("💬 « Deux réponses possibles »")) }
        tap("Remplacer")
        waitFor("Aucun exercice signalé.")
        val lesson = serverState(code).subjects[0].units[0].themes[0].lessons[0]
        assertEquals(emptyList<Int>(), lesson.flagged)
        assertEquals(SampleData.subjects[0].units[0].themes[0].lessons[0].exercises[3], lesson.exercises[3])
        assertEquals(null, lesson.variants["6"])
    }

    /**
     * Starts the lesson from its detail screen and passes the two intro pages, so the first
     * exercise shows.
     */
    private fun tryLesson() {
        tap("▶  Essayer la leçon")
        tap("Suivant →")
        tap("C'est parti !")
    }

    private companion object {
        const val AIRPORT = "en-u1-travel-l1"
    }
}
