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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncRepository(
    private val backend: Backend,
    private val mutex: Mutex = Mutex(),
) {

    /** Supprime l'élément distant, puis applique l'état renvoyé par le serveur. */
    suspend fun delete(kind: String, id: String) {
        // Holding the lock until the remote state is applied keeps calls sharing this mutex from
        // interleaving.
        mutex.withLock {
            val backend = backend
            val function = "api"
            val request = ApiRequest(action = "delete", entity = kind, id = id)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            // Only failures of the request itself are reported as network errors.
            val response: HttpResponse = try {
                val endpoint = config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function
                backend.client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    // These headers are sent only when a token is set.
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                // A body that fails to decode here is not wrapped, because only the request itself
                // sits inside the try.
                apply(response.body<RemoteState>())
            } else {
                // An unreadable error body becomes null, so the status-based message below is
                // used.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                // Each code triggers its own side effect before the exception is thrown.
                if (err?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (err?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(err!!.code!!)
                }
                if (err?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                // The server's own message takes precedence over the generic status text.
                val message = err?.error ?: when {
                    status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($function) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                    status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
        }
    }
}
