package fr.renvafen.revisions.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.renvafen.revisions.platform.AppConfig
import fr.renvafen.revisions.platform.KeyValueStore

class AppSettings(private val store: KeyValueStore, private val defaults: AppConfig) {

    /** Valeurs enregistrées, sinon celles par défaut. */
    var config by mutableStateOf(
        run {
            val url = store.getString(KEY_URL) ?: defaults.supabaseUrl
            val secret = store.getString(KEY_SECRET) ?: defaults.appSecret
            AppConfig(url, secret)
        },
    )
        private set

    /** Code famille rejeté par le serveur. */
    var familyCodeRejected by mutableStateOf(false)

    val isComplete: Boolean get() = config.isConfigured

    fun save(serverUrl: String, secret: String) {
        val url = normalizeServerUrl(serverUrl)
        store.putString(KEY_URL, url)
        store.putString(KEY_SECRET, secret.trim())
        config = AppConfig(url, secret.trim())
        familyCodeRejected = false
        familyInactive = null
    }

    /** Réinitialise la configuration (adresse et code vides). */
    fun reset() {
        store.putString(KEY_URL, "")
        store.putString(KEY_SECRET, "")
        config = AppConfig("", "")
        familyInactive = null
        familyCodeRejected = false
    }

    /**
     * Code famille changé : on le met à jour en gardant l'adresse du serveur.
     */
    fun updateFamilyCode(code: String) {
        store.putString(KEY_SECRET, code.trim())
        config = AppConfig(config.supabaseUrl, code.trim())
        familyCodeRejected = false
    }

    /**
     * Famille désactivée, ou null. Non persistant.
     */
    var familyInactive by mutableStateOf<String?>(null)

    companion object {
        private const val KEY_URL = "setup_url"
        private const val KEY_SECRET = "setup_secret"

        /** Message à copier-partager pour inviter un utilisateur (URL + code famille). */
        fun invitation(config: AppConfig): String = buildString {
            appendLine("Révisions : rejoindre la famille")
            appendLine("⚠️ Message privé, à partager uniquement avec la famille : le code famille donne accès aux cours et aux révisions des enfants.")
            appendLine("Pour partager un cours avec une autre famille, utilisez plutôt le partage de cours (🔗 dans Gérer les cours).")
            appendLine("1. Installer l'app (Android) : ${AppUpdate.apkUrl(config.supabaseUrl)}")
            appendLine("   ou ouvrir la version web : https://revisions.example/app/")
            appendLine("2. Au premier lancement, coller ce message dans « Adresse du serveur », ou saisir :")
            appendLine("Adresse du serveur : ${config.supabaseUrl}")
            append("Code famille : ${config.appSecret}")
        }

        /**
         * Invitation à créer une nouvelle famille (adresse du serveur seule, sans code famille).
         */
        fun newFamilyInvitation(serverUrl: String): String = buildString {
            appendLine("Révisions : l'app de révision pour les enfants (gratuite, sans publicité)")
            appendLine("1. Installer l'app (Android) : ${AppUpdate.apkUrl(serverUrl)}")
            appendLine("2. Ouvrir l'app → « Nouvelle famille ? Créer ma famille »")
            appendLine("3. Coller ce message dans « Adresse du serveur », ou saisir :")
            append("Adresse du serveur : $serverUrl")
        }

        /** Extrait l'adresse du serveur d'un message d'invitation (ou d'un QR). */
        fun parseServerAddress(text: String): String? =
            Regex("""Adresse du serveur\s*:\s*(\S+)""").find(text)?.groupValues?.get(1)

        /** Extrait (adresse, code famille) d'un message d'invitation (ou d'un QR). */
        fun parseInvitation(text: String): Pair<String, String>? {
            val url = Regex("""Adresse du serveur\s*:\s*(\S+)""").find(text)?.groupValues?.get(1) ?: return null
            val code = Regex("""Code famille\s*:\s*(\S+)""").find(text)?.groupValues?.get(1) ?: return null
            return url to code
        }

        /** "xxx" → https://xxx.supabase.co ; "http://..." conservé ; nettoie "/". */
        fun normalizeServerUrl(input: String): String {
            val raw = input.trim().trimEnd('/').replace(" ", "")
            if (raw.isEmpty()) return ""
            val scheme = if (raw.startsWith("http://")) "http://" else "https://"
            val host = raw.substringAfter("://").substringBefore('/')
            return if (host.contains('.')) "$scheme$host" else "$scheme$host.supabase.co"
        }
    }
}
