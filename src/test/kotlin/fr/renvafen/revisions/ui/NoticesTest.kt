package fr.renvafen.revisions.ui

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import fr.renvafen.revisions.MemoryStore
import fr.renvafen.revisions.TestClock
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminFamilies
import fr.renvafen.revisions.data.adminSetCredit
import fr.renvafen.revisions.platform.AppConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test

/** After an update the release notes show once, without the admin's items for another family; a family whose AI
 *  credit is low sees the notice, closes it, and doesn't see it again that day. */
class NoticesTest : AppTestBase() {

    @Test fun releaseNotesOnceAfterAnUpdateAndTheLowCreditNoticeOnceADay() {
        val code = activeFamily("Famille Roux")
        runBlocking {
            val admin = SyncRepository(Backend({ AppConfig(url, ADMIN) }), Family(MemoryStore(), TestClock()))
            admin.adminSetCredit(admin.adminFamilies().families.single { it.name == "Famille Roux" }.id, 30)
        }
        // The phone last showed the notes of version 0.0.9; the app is now 0.1.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("revisions", Context.MODE_PRIVATE)
            .edit().putString("release_notes_seen_version", "0.0.9").commit()
        launch(code)
        waitFor("🆕 Nouveautés")
        waitFor("Version 0.1 · 16/12/2026  (installée)")
        waitFor("• Premier lancement", substring = true)
        assertFalse(shows(hasText("Administration des familles", substring = true)))
        tap("Fermer")
        waitFor("🤖 Le crédit IA est presque épuisé")
        tap("J'ai compris")

        restart()
        waitFor("Qui révise aujourd'hui ?")
        idle()
        assertFalse(shows(hasText("🆕 Nouveautés")))
        assertFalse(shows(hasText("🤖 Le crédit IA est presque épuisé")))
    }
}
