package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.SampleData
import fr.renvafen.revisions.data.upsertRequest
import org.junit.Assert.assertTrue
import org.junit.Test

/** A subject opens its units, a unit its themes, a theme its path whose nodes follow the child's progress; a
 *  lesson part has the lesson's exercises tagged by the server first. */
class ThemePathTest : AppTestBase() {

    @Test fun pathFollowsTheProgressAndAPartIsTaggedFirst() {
        val code = activeFamily("Famille Petit")
        ParentPhone(code).act {
            sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(SampleData.subjects))
            family.repo("child-1").recordSession("Dialogue à l'hôtel", "en-u1-travel-l3", 4, 5, 120)
        }
        launch(code)
        tap("Léo")
        tap("Anglais")
        tap("On the move")
        tap("Voyage")
        waitFor("Dialogue à l'hôtel")
        // The first lesson not done is the current one; a lesson done after it stays done, the others wait.
        assertTrue(shows(hasText("▶") and hasText("At the airport")))
        assertTrue(shows(hasText("🔒") and hasText("Present perfect")))
        assertTrue(shows(hasText("✓") and hasText("Dialogue à l'hôtel")))

        tap("At the airport")
        tap("Partie 2 : Pendant le voyage")
        val lesson = { Catalog.lesson("en-u1-travel-l1").lesson }
        waitUntil("the lesson's exercises were never tagged") { lesson().exerciseCards.size == lesson().exercises.size }
    }
}
