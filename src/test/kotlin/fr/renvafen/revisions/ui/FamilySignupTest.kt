/*
 * Walks a new family through the signup form and into its pending state. The first submit, made
 * without a server address, is refused with a warning, and the second one creates the family on
 * the server. The family then stays on the waiting screen, even after a manual re-check, until an
 * admin session outside the app sets its status to active. The next check then opens the profile
 * list with the child entered at signup.
 */
package fr.renvafen.revisions.ui

import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.TestClock
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminFamilies
import fr.renvafen.revisions.data.adminSetStatus
import fr.renvafen.revisions.platform.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Create a family and get its code; the family waits for the admin and re-checks. */
class FamilySignupTest : AppTestBase() {

    @Test fun newFamilyWaitsUntilTheAdminValidatesIt() {
        launch()
        tap("👪  Nouvelle famille ? Créer ma famille")
        type("Nom de la famille", "Famille Martin")
        type("Votre prénom (parent)", "Anne")
        type("Un prénom d'enfant", "Léo")
        type("Mot de passe parent", "secret1")
        type("Retapez le mot de passe parent", "secret1")
        tap("Créer ma famille")
        waitFor("⚠️ Indiquez l'adresse du serveur.")
        type("Adresse du serveur", url)
        tap("Créer ma famille")
        waitFor("🎉 Votre famille est créée !")
        tap("Continuer")
        waitFor("Votre famille attend sa validation")
        tap("🔄  Vérifier maintenant")
        waitFor("Votre famille attend sa validation")

        runBlocking {
            // A separate admin session with an in-memory store and a test clock; single throws
            // unless exactly one family has that name.
            val admin = SyncRepository(Backend({ AppConfig(url, ADMIN) }), Family(MemoryStore(), TestClock()))
            admin.adminSetStatus(admin.adminFamilies().families.single { it.name == "Famille Martin" }.id, "active")
        }
        tap("🔄  Vérifier maintenant")
        waitFor("Qui révise aujourd'hui ?")
        waitFor("Léo")
    }
}
