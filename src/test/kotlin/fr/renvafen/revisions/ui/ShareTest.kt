package fr.renvafen.revisions.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.data.Sharing
import fr.renvafen.revisions.data.upsertRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A family shares a theme by code, another imports it by that code; once the share is stopped, the code is
 *  refused; a code of the wrong form is told so. */
class ShareTest : AppTestBase() {

    private fun readCode(code: String) {
        replace("Code de partage", code)
        tap("Lire le code")
    }

    /** The phone set up for the family [code], its parent in the course management. */
    private fun switchTo(code: String) {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("revisions", Context.MODE_PRIVATE)
            .edit().putString("setup_secret", code).commit()
        restart()
        unlockParent()
        tap("Gérer les cours")
    }

    @Test fun aThemeSharedByOneFamilyIsImportedByAnother() {
        val roux = activeFamily("Famille Roux")
        val petit = activeFamily("Famille Petit")
        ParentPhone(roux).act { sync.backend.post<ApiRequest, RemoteState>("api", upsertRequest(listOf(maths))) }
        launch(roux)
        unlockParent()
        tap("Gérer les cours")
        listOf("📐 Maths", "Unit 1 : Nombres").forEach { tap(it); tap("📂 Ouvrir") }
        tap("🍕 Fractions")
        tap("🔗 Partager")
        tap("Créer le code")
        waitFor("Code de partage :")
        val share = serverState(roux).shares.single()
        val token = Sharing.token(url, share.code)
        waitFor(token)
        tap("Fermer")
        tap("📤 Envoyer")
        assertTrue(sharedText().contains(token))

        // The same phone now set up for the other family.
        switchTo(petit)
        tap("📥  Importer un cours partagé")
        readCode("Colle ce code : $token")
        waitFor("📐 Maths · 1 leçon(s)")
        tap("Importer")
        waitFor("✅ Cours importé : 1 leçon(s).")
        val theme = serverState(petit).subjects.single().units.single().themes.single()
        assertEquals("Fractions · Additionner des fractions", "${theme.name} · ${theme.lessons.single().title}")
        tap("Fermer")

        switchTo(roux)
        tap("Désactiver")
        waitUntil("the share never stopped") { serverState(roux).shares.isEmpty() }
        switchTo(petit)
        tap("📥  Importer un cours partagé")
        readCode(token)
        waitFor("⚠️ Ce partage n'existe plus.")
        readCode("RV-abc")
        waitFor("⚠️ Code de partage invalide. Il ressemble à RV-xxxxxxxx-ABCD1234.")
    }
}
