/*
 * Starts from an active family whose parent password the admin has reset, so tapping the parent
 * asks for a new password. After the password is created and the fingerprint offer is put off, the
 * test leaves the parent space. It then tries a wrong password and sees it refused. Last, it
 * enters the new password and reaches the fingerprint offer again.
 */
package fr.renvafen.revisions.ui

import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.TestClock
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.CreateFamilyRequest
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminFamilies
import fr.renvafen.revisions.data.adminResetParentPassword
import fr.renvafen.revisions.data.adminSetStatus
import fr.renvafen.revisions.data.createFamily
import fr.renvafen.revisions.platform.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The first parent sets the parent password; a parent unlocks by password and is offered the fingerprint. */
class ProfileTest : AppTestBase() {

    /** An active family whose parent password was reset by the admin. */
    private fun familyWithoutPassword(): String = runBlocking {
        val code = Backend({ AppConfig("", "") }).createFamily(url, CreateFamilyRequest("Famille Roux", "Anne", "Léo", "secret1", "")).familyCode
        val admin = SyncRepository(Backend({ AppConfig(url, ADMIN) }), Family(MemoryStore(), TestClock()))
        // single throws unless exactly one family has this name; its id is needed by both admin
        // calls below.
        val id = admin.adminFamilies().families.single { it.name == "Famille Roux" }.id
        admin.adminSetStatus(id, "active")
        admin.adminResetParentPassword(id)
        code
    }

    @Test fun parentSetsThePasswordThenUnlocksWithItOnly() {
        launch(familyWithoutPassword())
        tap("Anne")
        type("Nouveau mot de passe", "nouveau1")
        type("Confirmer le mot de passe", "nouveau1")
        tap("Créer le mot de passe")
        waitFor("Plus rapide la prochaine fois ?")
        tap("Plus tard")
        waitFor("🧰 Outils")
        // Going back from the parent space returns to the profile list.
        pressBack()

        waitFor("Qui révise aujourd'hui ?")
        tap("Anne")
        type("Mot de passe parent", "faux-mot")
        tap("Ouvrir")
        waitFor("⚠️ Mot de passe incorrect.")
        replace("Mot de passe parent", "nouveau1")
        tap("Ouvrir")
        waitFor("Plus rapide la prochaine fois ?")
    }
}
