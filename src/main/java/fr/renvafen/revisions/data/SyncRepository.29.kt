package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * All calls share one mutex, so a request and the application of its returned state finish before
 * the next request starts.
 */
class SyncRepository(private val backend: Backend) {

    // Sérialise les échanges avec le serveur : évite les requêtes concurrentes.
    private val mutex = Mutex()

    /**
     * Clôt une demande : le serveur renvoie l'état frais, appliqué aussitôt.
     */
    suspend fun closeAssignment(id: String) = mutex.withLock {
        val request = ApiRequest(action = "close_assignment", assignmentId = id)
        val function = "api"
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        // Toute erreur de connexion devient un message lisible.
        val response: HttpResponse = try {
            // trimEnd('/') keeps a configured URL ending in a slash from producing a double slash
            // before /functions/v1/.
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // Each token header is sent only when that token is non-null.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // Le corps d'erreur est facultatif : absent ou illisible, le statut HTTP donne le message.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These side effects run before the exception below is thrown.
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // A server-supplied error text takes precedence over the message derived from the HTTP
            // status.
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
        // State is applied while the lock is still held.
        apply(response.body<RemoteState>())
    }
}
