/*
 * Drives the parent's family screen through add, edit and delete. It then reads the server state
 * to check the names and the two-way twin link. Last, it checks that the text shared by the invite
 * button carries the family code.
 */
package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Add, edit and delete children and parents, link twins, invite a device. */
class FamilyTest : AppTestBase() {

    private fun add(button: String, name: String, twin: String? = null) {
        tap(button)
        type("Prénom", name)
        twin?.let { tap(it) }
        tap("✓  Enregistrer")
        waitFor(name)
        // Waits for the saving indicator to go, so the next add doesn't start while this one is
        // still being saved.
        waitUntil("$name saved") { !shows(hasText("🔄 Enregistrement…")) }
    }

    @Test fun parentManagesTheFamilyAndInvitesADevice() {
        val code = activeFamily()
        launch(code)
        unlockParent()
        tap("Famille")
        add("＋  Ajouter un enfant", "Lina", twin = "🧒 Léo")
        add("＋  Ajouter un enfant", "Tom")
        add("＋  Ajouter un parent", "Marc")
        waitFor("· jumeau/jumelle de Lina", substring = true)

        // Rows: Léo, Lina, Tom, Anne, Marc.
        rule.onAllNodes(hasText("✏️"))[2].performScrollTo().performClick()
        replace("Prénom", "Théo")
        tap("✓  Enregistrer")
        waitFor("Théo")
        // After Tom is renamed, the fifth delete button belongs to Marc, the last row.
        rule.onAllNodes(hasText("🗑️"))[4].performScrollTo().performClick()
        tap("Supprimer")
        waitUntil("Marc deleted") { serverState(code).members.none { it.name == "Marc" } }

        val members = serverState(code).members.associateBy { it.name }
        assertEquals(setOf("Anne", "Léo", "Lina", "Théo"), members.keys)
        // Only Lina was given a twin, yet each of the pair points at the other.
        assertEquals(members.getValue("Lina").id, members.getValue("Léo").twinWith)
        assertEquals(members.getValue("Léo").id, members.getValue("Lina").twinWith)

        tap("📤  Inviter un appareil")
        assertTrue(sharedText().contains("Code famille : $code"))
    }
}
