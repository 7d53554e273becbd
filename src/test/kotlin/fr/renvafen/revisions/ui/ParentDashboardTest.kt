package fr.renvafen.revisions.ui

import fr.renvafen.revisions.data.ApiRequest
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.Member
import fr.renvafen.revisions.data.RemoteState
import fr.renvafen.revisions.platform.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** The unlocked parent lands on the dashboard, switches child, and its tiles open the parent screens; the dashboard
 *  follows what the child played (score, next lesson, weak points), and the next lesson skipped or chosen there is the
 *  one the child's home offers. */
class ParentDashboardTest : AppTestBase() {

    @Test fun parentSwitchesChildAndOpensTheParentScreensFromTheTiles() {
        val code = activeFamily()
        runBlocking {
            Backend({ AppConfig(url, code) }).post<ApiRequest, RemoteState>(
                "api", ApiRequest("upsert_member", member = Member("child-2", Member.CHILD, "Lina", position = 1)),
            )
        }
        launch(code)
        unlockParent()
        waitFor("🧒 Léo")
        tap("Changer ⇄")
        tap("🧒 Lina")
        waitFor("📈 NOTE GLOBALE DE LINA")

        listOf("Famille" to "🧑 Parents", "Sécurité" to "🔒 Mot de passe parent", "Réglages" to "Mon tableau de bord (Anne)").forEach { (tile, shown) ->
            tap(tile)
            waitFor(shown)
            pressBack()
            waitFor("🧰 Outils")
        }
        tap("Quitter l'espace parents")
        waitFor("Qui révise aujourd'hui ?")
    }

    @Test fun dashboardFollowsWhatTheChildPlayedAndPlansTheNextLesson() {
        val code = activeFamily()
        launch(code)
        playedTwoLessons(code)
        unlockParent()
        tap("🔄")
        waitFor("📈 NOTE GLOBALE DE LÉO")
        waitFor("67 %")
        waitFor("🇬🇧 Present perfect")
        waitFor("1 erreur(s)")
        tap("🇬🇧 At the airport")
        waitFor("Réponse donnée : ticket")
        tap("Fermer")

        tap("⏭ Passer")
        waitFor("🇬🇧 Dialogue à l'hôtel")
        tap("Quitter l'espace parents")
        tap("Léo")
        waitFor("Dialogue à l'hôtel")
        pressBack()
        unlockParent()
        tap("Changer")
        tap("🇬🇧 School subjects")
        tap("Quitter l'espace parents")
        tap("Léo")
        waitFor("School subjects")
    }
}
