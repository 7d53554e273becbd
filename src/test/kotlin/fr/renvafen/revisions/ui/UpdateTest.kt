package fr.renvafen.revisions.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The same version on the server shows no banner; a newer one does, and its button downloads the app file and
 *  hands it to the installer, once installs from the app are allowed (before, it opens the system screen and says so). */
class UpdateTest : AppTestBase() {

    @Test fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        val storage = settings.storageDir.apply { mkdirs() }
        File(storage, "version.json").writeText("""{"versionName": "0.1", "versionCode": 100}""")
        File(storage, "revisions.apk").writeText("the new app")
        launch(ADMIN)
        waitFor("Qui révise aujourd'hui ?")
        idle()
        assertFalse(shows(hasText("Nouvelle version", substring = true)))

        File(storage, "version.json").writeText("""{"versionName": "0.2", "versionCode": 200}""")
        restart()
        waitFor("Nouvelle version 0.2 disponible")
        tap("Mettre à jour")
        waitFor("Autorisez « Révisions » à installer des applis", substring = true)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()?.action)

        activity { shadowOf(it.packageManager).setCanRequestPackageInstalls(true) }
        tap("Mettre à jour")
        var installer: Intent? = null
        waitUntil("the installer never started") { installer = started(); installer != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("content://fr.renvafen.revisions.updates/updates/revisions.apk", installer!!.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        var content = ""
        activity { content = File(it.cacheDir, "updates/revisions.apk").readText() }   // the file that URI names
        assertEquals("the new app", content)
    }

    private fun started(): Intent? {
        var intent: Intent? = null
        activity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }
}
