package fr.renvafen.revisions.ui

import org.junit.Assert.assertTrue
import org.junit.Test

/** The app opens on setup when unconfigured, else on the profile picker; system back goes back. */
class StartTest : AppTestBase() {

    @Test fun unconfiguredAppOpensOnSetup() {
        launch()
        waitFor("Bienvenue !")
        waitFor("Adresse du serveur")
    }

    @Test fun configuredAppOpensOnProfilesAndBackLeavesFromTheFirstScreen() {
        launch(ADMIN)
        waitFor("Qui révise aujourd'hui ?")
        var finishing = false
        pressBack()
        activity { finishing = it.isFinishing }
        assertTrue(finishing)
    }
}
