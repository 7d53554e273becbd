/*
 * Drives the parent's security screen: a password change, then a new family code that the server
 * refuses in its old form. A fingerprint activation then fails while the server is stopped, and
 * finally the parent logs in with the new password.
 */
package fr.renvafen.revisions.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import fr.renvafen.revisions.data.BackendException
import fr.renvafen.revisions.server.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Change the parent password and the family code. */
class SecurityTest : AppTestBase() {

    @Test fun parentChangesThePasswordThenTheFamilyCode() {
        val code = activeFamily()
        launch(code)
        unlockParent()
        tap("Sécurité")
        waitFor("🛟 Mot de passe oublié ?")
        type("Mot de passe actuel", "secret1")
        // "court" keeps the button disabled; type appends to the field, so after the next typing
        // both fields hold court2024, the password the login at the end accepts.
        type("Nouveau mot de passe", "court")
        type("Confirmer le nouveau", "court")
        rule.onNodeWithText("Changer le mot de passe", ignoreCase = true).assertIsNotEnabled()
        type("Nouveau mot de passe", "2024")
        type("Confirmer le nouveau", "2024")
        tap("Changer le mot de passe")
        waitFor("✅ Mot de passe changé — il est actif tout de suite, sur tous les appareils.")

        tap("🔑  Changer le code famille")
        tap("Changer")
        waitFor("Nouveau code famille")
        tap("📤  Envoyer l'invitation")
        val newCode = sharedText().substringAfter("Code famille : ").trim()
        assertNotEquals(code, newCode)
        // Once the code changes, the server answers the old one with bad_family_code.
        assertEquals("bad_family_code", assertThrows(BackendException::class.java) { serverState(code) }.code)

        // Offline, turning on the fingerprint tells that nothing was turned on.
        stopServer()
        type("Mot de passe parent", "2024")
        tap("👆  Activer l'empreinte")
        waitFor("⚠️ Mot de passe erroné ou empreinte refusée — rien n'a été activé.")
        // The server is started again with the same settings so the login below reaches it.
        server = StubServer.start(settings)

        pressBack()
        tap("Quitter l'espace parents")
        tap("Anne")
        type("Mot de passe parent", "secret1")
        tap("Ouvrir")
        waitFor("⚠️ Mot de passe incorrect.")
        replace("Mot de passe parent", "court2024")
        tap("Ouvrir")
        waitFor("Plus rapide la prochaine fois ?")
    }
}
