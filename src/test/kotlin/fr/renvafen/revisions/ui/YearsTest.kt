/*
 * Seeds a 2025-2026 class with Maths, English and child-1. The parent then opens a 2026-2027
 * class, copies Maths in, places Léo there and plans 2027-2028 from it, and the server's years and
 * Léo's home are checked.
 */
package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.SampleData
import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.upsertRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * A new class gets a subject copied in and the child placed there; the next school year is planned from it (its
 * courses taken on, the class archived); another class archived; the child's home follows his class.
 */
class YearsTest : AppTestBase() {

    /**
     * Scrolls before clicking, since the nth matching button may be below the visible part of the
     * list.
     */
    private fun tapNth(text: String, index: Int) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test fun parentOpensAClassThenPlansTheNextYear() {
        val code = activeFamily()
        ParentPhone(code).act {
            sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(listOf(maths.copy(yearId = "y0"), SampleData.subjects[0].copy(yearId = "y0"))))
            sync.saveYear(SchoolYear("y0", "2025-2026", "3e primaire", listOf("child-1")))
        }
        launch(code)
        unlockParent()
        tap("Années scolaires")
        tap("＋  Nouvelle classe")
        replace("Année (ex.", "2026-2027")
        type("Classe (ex.", "4e primaire")
        tap("Créer")
        waitFor("2026-2027 · 4e primaire")
        // The newest class comes first.
        tapNth("📋 Copier des cours", 0)
        tap("📐 Maths")
        tap("Copier")
        waitFor("Cours : 📐 Maths")
        // Index 0 is again the new class, the newest being listed first.
        tapNth("Modifier", 0)
        tap("Léo")
        tap("Enregistrer")
        waitFor("Classe : 2026-2027 · 4e primaire")

        tap("🎉  Nouvelle année scolaire")
        tap("🏫 2026-2027 · 4e primaire")
        tap("Créer")
        // Planning from the 2026-2027 class names the next one 2027-2028 · 5e primaire, carries
        // its courses and child over, and archives the source class, hence Désarchiver.
        waitFor("Classe : 2027-2028 · 5e primaire")
        waitFor("Désarchiver")
        // With 2026-2027 archived, the Archiver buttons left are those of 2027-2028 (index 0,
        // newest first) and 2025-2026 (index 1).
        tapNth("🗄️ Archiver", 1)
        waitUntil("2025-2026 never archived") { serverState(code).years.single { it.id == "y0" }.archived }
        val years = serverState(code).years.associateBy { it.name }
        assertEquals(listOf(true, true, false), listOf("2025-2026", "2026-2027", "2027-2028").map { years.getValue(it).archived })
        assertEquals(listOf("child-1"), years.getValue("2027-2028").childIds)

        pressBack()
        tap("Quitter l'espace parents")
        tap("Léo")
        waitFor("Maths")
        // Anglais stays in the archived y0 class; only Maths was copied along.
        assertFalse(shows(hasText("Anglais")))
    }
}
