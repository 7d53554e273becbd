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

/**
 * Synchronisation avec le serveur (Supabase) : propage les codes d'erreur (inactivité, accès coupé)
 * et met à jour les drapeaux d'état via les rappels de [backend].
 */
class SyncRepository(
    private val backend: Backend,
    private val mutex: Mutex = Mutex(),
) {
    suspend fun saveMember(member: Member) {
        // The lock covers the request and the state update, so two saves never interleave and each
        // response is applied whole, one after the other.
        mutex.withLock {
            val endpoint = "api"
            val request = ApiRequest(action = "upsert_member", member = member)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response: HttpResponse = try {
                val endpointUrl = config.supabaseUrl.trimEnd('/') + "/functions/v1/" + endpoint
                backend.client.post {
                    method = HttpMethod.Post
                    url(endpointUrl)
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    // Tokens are sent only when present.
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
            } else {
                // Le corps d'erreur est facultatif : s'il ne se lit pas, on retombe sur le statut HTTP.
                val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                // Each flag callback runs before the exception below is thrown, so state is
                // updated even though the caller only sees the failure.
                if (errorBody?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (errorBody?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(errorBody!!.code!!)
                }
                if (errorBody?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                // A server-supplied message wins over the status-based fallback.
                val message = errorBody?.error ?: when {
                    status == 401 ->
                        "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 ->
                        "Le serveur ne connaît pas cette fonction ($endpoint) : elle n'est peut-être pas déployée."
                    status >= 500 ->
                        "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                            "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                // The error code is passed on so callers can tell these failures apart.
                throw BackendException(message, errorBody?.code)
            }
        }
    }
}
