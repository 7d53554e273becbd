package fr.renvafen.revisions.data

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
    private val mutex: Mutex
) {

    /** Rouvre une tâche et applique l'état renvoyé par le serveur. */
    suspend fun reopenAssignment(id: String, dueDay: Long?) {
        // The lock covers the request and the state update, so concurrent calls cannot apply
        // server states out of order.
        mutex.withLock {
            val request = ApiRequest(action = "reopen_assignment", assignmentId = id, dueDay = dueDay)
            val config = backend.configProvider()
            // Fails before any network call when configuration is incomplete.
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            // Seules les erreurs d'envoi sont traduites en message réseau.
            val response: HttpResponse = try {
                backend.client.post {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    // Token headers are sent only when a token is set.
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                // Non-success statuses are not caught here; they are handled after the response
                // arrives.
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return
            }
            // Le corps d'erreur est lu au mieux : une réponse illisible ne masque pas le statut.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These hooks run before the throw below, so their effects hold even though the caller
            // gets an exception.
            if (errorBody?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (errorBody?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(errorBody!!.code!!)
            }
            if (errorBody?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // The server's own error text wins over the status-based messages, and its code is
            // passed on to the caller.
            val message = errorBody?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, errorBody?.code)
        }
    }
}
