package fr.renvafen.revisions.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Vérification de mise à jour de l'app Android : l'APK et un fichier de
 * versions sont publiés dans le bucket public `app` du Supabase Storage.
 */
object AppUpdate {

    private val client by lazy {
        HttpClient {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            install(HttpTimeout) { requestTimeoutMillis = 15_000 }
        }
    }

    /** URL publique d'un fichier du bucket `app`. */
    fun storageUrl(serverUrl: String, file: String): String =
        "${serverUrl.trimEnd('/')}/storage/v1/object/public/app/$file"

    fun apkUrl(serverUrl: String): String = storageUrl(serverUrl, "revisions.apk")

    /**
     * Code de version numérique depuis un versionName sémantique (0.9.1 → 901).
     */
    fun versionCode(versionName: String): Int {
        val parts = versionName.substringBefore('-').split('.')
            .mapNotNull { it.toIntOrNull() }
            .let { it + listOf(0, 0, 0) }
            .take(3)
        return parts[0] * 10000 + parts[1] * 100 + parts[2]
    }

    /**
     * Cherche une version plus récente. Retourne null si à jour, non connecté à
     * un serveur, ou en build de développement.
     */
    suspend fun check(serverUrl: String, currentVersion: String): AppRelease? {
        if (serverUrl.isBlank() || currentVersion.isBlank() || currentVersion.contains("-dev")) return null
        val release = runCatching {
            val response = client.request(storageUrl(serverUrl, "version.json")) { method = HttpMethod.Get }
            if (!response.status.isSuccess()) return null
            response.body<AppRelease>()
        }.getOrNull() ?: return null
        return release.takeIf { it.versionCode > versionCode(currentVersion) }
    }
}
