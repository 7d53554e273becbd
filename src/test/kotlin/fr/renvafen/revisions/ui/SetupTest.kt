package fr.renvafen.revisions.ui

import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.platform.AppConfig
import org.junit.Test

/** The server address and family code, or a pasted invitation; the connection is checked first. */
class SetupTest : AppTestBase() {

    @Test fun wrongCodeIsRefusedThenAPastedInvitationConnects() {
        launch()
        type("Adresse du serveur", url)
        type("Code d'accès", "PAS-LE-BON")
        tap("Commencer")
        waitFor("⚠️ Code d'accès refusé par le serveur")

        replace("Adresse du serveur", AppSettings.invitation(AppConfig(url, ADMIN)))
        tap("Commencer")
        waitFor("Qui révise aujourd'hui ?")
    }
}
