package fr.renvafen.revisions.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.platform.AndroidClock
import fr.renvafen.revisions.platform.SharedPrefsStore
import org.junit.Test
import java.net.ServerSocket

/** Before its first sync (here the server is out of reach; the phone knows the family's members) the app shows
 *  the demo course, and the child plays it. */
class DemoCourseTest : AppTestBase() {

    @Test fun demoCourseShowsAndPlaysBeforeTheFirstSync() {
        val code = activeFamily("Famille Roux")
        val context = ApplicationProvider.getApplicationContext<Context>()
        Family(SharedPrefsStore(context), AndroidClock).replaceMembers(serverState(code).members)
        val nowhere = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        context.getSharedPreferences("revisions", Context.MODE_PRIVATE).edit()
            .putString("setup_url", nowhere).putString("setup_secret", code).commit()
        launch()
        tap("Léo")
        waitFor("At the airport")
        tap("Continuer")
        tap("Suivant →")
        tap("C'est parti !")
        waitFor("Exercice 1 / 8")
        tap("passport")
        tap("Vérifier")
        waitFor("✅ Bravo !")
        tap("Continuer")
        waitFor("Exercice 2 / 8")
    }
}
