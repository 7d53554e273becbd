package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SyncRepository(
    private val backend: Backend,
) {
    /** Vérifie le mot de passe parent et mémorise le jeton obtenu. */
    suspend fun unlockParent(password: String) {
        val request = ApiRequest(action = "verify_parent", password = password)
        val fn = "api"
        val config: AppConfig = backend.configProvider()
        // The configuration is checked before any request, so an unconfigured app fails here
        // without touching the network.
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configur\u00e9.")
        }
        val response: HttpResponse = try {
            backend.client.post {
                method = HttpMethod.Post
                url(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + fn)
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // Any tokens already held are sent along with the password check.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            // Every exception from the request is reported as a BackendException carrying a
            // network message.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // The error body is optional: an unreadable one falls back to a message built from the status.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These callbacks and the AI credit pause run before the exception below is thrown.
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // Server error text takes precedence over the status-based message.
            val message = err?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (" + fn +
                    ") : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas (" + status +
                    "). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur (" + status + ")."
            }
            throw BackendException(message, err?.code)
        }
        val res = response.body<AuthResponse>()
        backend.parentToken = res.parentToken
    }
}
