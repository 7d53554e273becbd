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

class SyncRepository(
    private val backend: Backend,
    private val mutex: Mutex = Mutex()   // une opération à la fois
) {
    /**
     * Signale ou retire un problème sur un exercice. Appelle la function « api » sur Supabase,
     * sous le mutex, puis applique l'état renvoyé par le serveur.
     */
    suspend fun setFlagged(lessonId: String, index: Int, flagged: Boolean, note: String?) {
        // The request and the apply both hold the lock, so concurrent calls never interleave and
        // states are applied in call order.
        mutex.withLock {
            val req = ApiRequest(action = "flag_exercise", lessonId = lessonId, idx = index, flagged = flagged, flaggedNote = note)
            val cfg = backend.configProvider()
            if (!cfg.isConfigured()) throw BackendException("Le serveur n'est pas configuré.")

            val url = cfg.supabaseUrl.trimEnd('/') + "/functions/v1/api"
            val response: HttpResponse = try {
                backend.client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", cfg.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(req)
                }
            } catch (e: Exception) {
                // Any exception from the request itself becomes a readable BackendException.
                throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
            }

            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return
            }

            // The error body is parsed inside runCatching, so a non-JSON or unexpected body yields
            // null and falls back to the status-based message.
            val errBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            // These checks are independent, not else-if.
            if (errBody?.code == "bad_family_code") backend.onBadFamilyCode()
            if (errBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errBody!!.code!!)
            if (errBody?.code == "ai_credit") AiCredit.paused = true
            // The server's own message takes priority over the status text.
            val message = errBody?.error ?: when (response.status.value) {
                401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                else -> if (response.status.value >= 500)
                    "Le serveur ne répond pas (${response.status.value}). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else "Erreur du serveur (${response.status.value})."
            }
            throw BackendException(message, errBody?.code)
        }
    }
}
