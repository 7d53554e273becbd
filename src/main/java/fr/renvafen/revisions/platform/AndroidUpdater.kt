package fr.renvafen.revisions.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Met l'application à jour : télécharge l'APK puis ouvre l'installeur Android.
 * Si l'autorisation d'installer des applis manque, ouvre l'écran système
 * correspondant.
 */
class AndroidUpdater(private val activity: Activity) {

    /** Télécharge [apkUrl] puis lance l'installation. Retourne un message d'erreur, ou null. */
    suspend fun install(apkUrl: String): String? {
        val pm = activity.packageManager
        if (!pm.canRequestPackageInstalls()) {
            // Ouvre l'écran système d'autorisation pour « Révisions » ; l'utilisateur
            // revient et relance la mise à jour.
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"))
            )
            return "Autorisez « Révisions » à installer des applis, puis revenez et appuyez de nouveau sur « Mettre à jour »."
        }

        val file = try {
            download(apkUrl)
        } catch (e: Exception) {
            return "Téléchargement impossible. Vérifiez la connexion et réessayez."
        }

        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return null // l'installeur prend le relais
    }

    private suspend fun download(url: String): File = withContext(Dispatchers.IO) {
        val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
        val target = File(dir, "revisions.apk")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
            conn.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        target
    }
}
