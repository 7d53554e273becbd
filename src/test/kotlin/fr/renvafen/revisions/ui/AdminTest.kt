/*
 * Drives the admin screens end to end against the in-process server, while a second SyncRepository
 * holding the new family's code checks from the server side what each admin action changed. The
 * family is created through the backend, the app starts on the admin code, and openAdmin reaches
 * the family list through the parent password and the settings whenever the admin session has been
 * closed.
 */
package fr.renvafen.revisions.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.TestClock
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.BackendException
import fr.renvafen.revisions.data.CreateFamilyRequest
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.createFamily
import fr.renvafen.revisions.platform.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The admin protects the administration with a code, then runs a new family (validate, rename, donations,
 *  credit, suspend, password, delete) and the AI settings; the family meets each change at the server. */
class AdminTest : AppTestBase() {

    @Test fun adminRunsTheFamilies() {
        // An empty config is enough here: createFamily takes the server url itself and returns the
        // code the family signs in with.
        val code = runBlocking { Backend({ AppConfig("", "") }).createFamily(url, CreateFamilyRequest("Famille Martin", "Anne", "Léo", "secret1", "")).familyCode }
        // Martin's own phone, used only to ask the server for the family's auth status.
        val martin = SyncRepository(Backend({ AppConfig(url, code) }), Family(MemoryStore(), TestClock()))
        launch(ADMIN)
        openAdmin()
        waitFor("⏳ En attente")
        // Compares vertical positions: a pending family is listed above the Administration
        // section.
        assertTrue("the pending family comes first", top("Famille Martin") < top("Administration"))

        tap("Protéger par un code")
        type("Code", "1234")
        tap("Activer")
        waitFor("🔒 Administration protégée par un code")
        pressBack()
        pressBack()
        // Three backs lead to the profiles, which ends the admin session, so the code is asked for
        // at the next opening.
        pressBack() // the profiles close the admin session
        // Second opening: openAdmin now types the password created the first time.
        openAdmin()
        type("Code", "0000")
        tap("Déverrouiller")
        waitFor("⚠️ Code administrateur incorrect.")
        replace("Code", "1234")
        tap("Déverrouiller")

        type("Rechercher par nom", "martin")
        tap("✅ Valider")
        waitFor("✅ Active")
        // After validation the family has a password set, which the reset below clears.
        assertTrue(runBlocking { martin.authStatus() }.passwordSet)
        tap("✏️ Renommer")
        replace("Nom de la famille", "Famille Martin-Roux")
        tap("Enregistrer")
        // The field label disappears only when the dialog closes; waiting for that keeps the next
        // check from matching the field's own text.
        waitUntil("the rename dialog never closed") { !shows(hasText("Nom de la famille")) }
        waitFor("Famille Martin-Roux")

        tap("💶 Don reçu")
        type("Montant reçu (€)", "10")
        tap("Ajouter")
        tap("💶 Dons : 10,00 €")
        tap("✏️")
        replace("Montant reçu (€)", "12")
        tap("Enregistrer")
        // At this point a donation adds 80 % to the credit: 12,00 € gives 9,60 €.
        waitFor("12,00 € → 9,60 € de crédit", substring = true)
        // The wastebasket button deletes the donation, and a confirmation follows.
        tap("\uD83D\uDDD1\uFE0F")
        tap("Supprimer")
        waitFor("Aucun don enregistré.")
        tap("Fermer")
        waitFor("💶 Dons : 0,00 €")
        waitFor("Crédit IA restant : 2,00 €") // the welcome credit only
        tap("✏️ Crédit")
        replace("Crédit IA restant (€)", "5")
        tap("Enregistrer")
        waitFor("Crédit IA restant : 5,00 €")

        tap("⛔ Suspendre")
        waitFor("⛔ Suspendue")
        // Once suspended, the family's own calls fail with family_disabled.
        assertEquals("family_disabled", errorCode { martin.authStatus() })
        tap("✅ Valider")
        waitFor("✅ Active")
        tap("🔑 Réinitialiser le mot de passe parent")
        tap("Réinitialiser")
        waitUntil("the dialog closes") { !shows(hasText("Réinitialiser")) }
        // After the reset the family has no parent password until one is set again.
        assertFalse(runBlocking { martin.authStatus() }.passwordSet)

        tap("Modifier")
        // The share of each donation added to the credit changes from 80 to 70 %.
        replace("Part d'un don ajoutée au crédit (%)", "70")
        tap("Enregistrer")
        waitFor("70 % de chaque don", substring = true)
        tap("Saisir le solde")
        type("Montant ($)", "3")
        tap("Enregistrer")
        // The AI balance is entered in dollars; a top-up of 10 on 3 shows 13.
        waitFor("3,00 $")
        tap("➕ Rechargement")
        type("Montant ($)", "10")
        tap("Enregistrer")
        waitFor("13,00 $")

        tap("Changer le code")
        type("Code actuel", "1234")
        type("Nouveau code", "5678")
        tap("Enregistrer")
        // The dialog closes once the new code is saved.
        waitUntil("the new code is saved") { !shows(hasText("Nouveau code")) }
        tap("Désactiver le code")
        waitFor("🔓 Administration sans code")

        tap("\uD83D\uDDD1\uFE0F Supprimer")
        tap("Supprimer")
        waitFor("Aucune famille.")
        // Once deleted, the family's code is refused with bad_family_code.
        assertEquals("bad_family_code", errorCode { martin.authStatus() })
    }

    /**
     * Whether the admin family's parent password exists yet: the first openAdmin creates it, later
     * ones type it.
     */
    private var passwordSet = false

    /** Opens the administration as the admin family's parent: dashboard, settings, then its button. */
    private fun openAdmin() {
        waitFor("Qui révise aujourd'hui ?")
        tap("Administrateur")
        if (!passwordSet) {
            type("Nouveau mot de passe", "admin1")
            type("Confirmer le mot de passe", "admin1")
            tap("Créer le mot de passe")
            passwordSet = true
        } else {
            type("Mot de passe parent", "admin1")
            tap("Ouvrir")
        }
        tap("Plus tard")
        tap("Réglages")
        tap("🛠️  Administration des familles")
    }

    /**
     * Y position of the node with [text] in the root, used to compare list order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * The call must fail with a BackendException, and its error code is returned.
     */
    private fun errorCode(call: suspend () -> Unit) =
        (runCatching { runBlocking { call() } }.exceptionOrNull() as BackendException).code
}
