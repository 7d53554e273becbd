package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncRepository(
    private val backend: Backend,
) {
    private val mutex = Mutex()

    /** Efface le journal des signalements d'une leçon, puis applique l'état renvoyé par le serveur. */
    suspend fun clearFlagLog(lessonId: String) {
        // Holding the lock across the request and apply keeps concurrent clears from applying
        // server states out of order.
        mutex.withLock {
            val request = ApiRequest(action = "clear_flag_log", lessonId = lessonId)
            val cfg = backend.configProvider()
            if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            // Seules les erreurs d'envoi deviennent un message réseau ; la lecture de la réponse n'est pas concernée.
            val response = try {
                backend.client.post(cfg.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", cfg.appSecret)
                    // Each token header is sent only when that token is set.
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body())
            } else {
                // An unreadable error body becomes null here, so the status-based messages below
                // still apply.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (err?.code == "bad_family_code") backend.onBadFamilyCode()
                if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
                if (err?.code == "ai_credit") AiCredit.paused = true
                // The server's own error text takes precedence over these status messages.
                val message = err?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
        }
    }

}
