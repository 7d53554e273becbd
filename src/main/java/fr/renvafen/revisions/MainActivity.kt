package fr.renvafen.revisions

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import fr.renvafen.revisions.platform.AndroidBiometrics
import fr.renvafen.revisions.platform.AndroidClock
import fr.renvafen.revisions.platform.AndroidDocumentScanner
import fr.renvafen.revisions.platform.AndroidReminders
import fr.renvafen.revisions.platform.AndroidSpeaker
import fr.renvafen.revisions.platform.AndroidTranslator
import fr.renvafen.revisions.platform.AndroidUpdater
import fr.renvafen.revisions.platform.AppConfig
import fr.renvafen.revisions.platform.Platform
import fr.renvafen.revisions.platform.SharedPrefsStore

/**
 * L'activité de l'app : crée la plateforme et la navigation, puis affiche [App].
 * Une FragmentActivity (donc une ComponentActivity) : BiometricPrompt en a besoin.
 */
class MainActivity : FragmentActivity() {

    private lateinit var speaker: AndroidSpeaker

    /** La pile des écrans de l'app. */
    val navigator = Navigator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        speaker = AndroidSpeaker(this)
        // Le scanner et les rappels s'inscrivent aux résultats d'activité : ici, avant le démarrage.
        val platform = Platform(
            store = SharedPrefsStore(this),
            clock = AndroidClock,
            // Pas de serveur par défaut : l'adresse est saisie au premier lancement.
            config = AppConfig("", ""),
            speaker = speaker,
            translator = AndroidTranslator(),
            scanner = AndroidDocumentScanner(this),
            reminders = AndroidReminders(this),
            biometrics = AndroidBiometrics(this),
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "",
            installUpdate = AndroidUpdater(this)::install,
            shareText = { text ->
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                startActivity(Intent.createChooser(send, null))
            },
            openUrl = { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
        )
        // Retour système : écran précédent, et sur le premier écran, on quitte.
        onBackPressedDispatcher.addCallback(this) {
            if (navigator.canGoBack) navigator.back() else finish()
        }
        setContent { App(platform, navigator) }
    }

    override fun onDestroy() {
        speaker.shutdown()
        super.onDestroy()
    }
}
