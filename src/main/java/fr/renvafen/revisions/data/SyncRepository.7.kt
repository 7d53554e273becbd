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

/**
 * Dépôt synchronisé avec le serveur : chaque appel passe par [mutex], puis l'état
 * renvoyé par l'API est appliqué localement.
 */
class SyncRepository(
    private val backend: Backend,
) {

    /**
     * Holds one request at a time, so server states are applied in the order the calls were made.
     */
    private val mutex = Mutex()

    suspend fun setRemoved(lessonId: String, index: Int, removed: Boolean): Unit = mutex.withLock {
        val req = ApiRequest(action = "remove_exercise", lessonId = lessonId, index = index, removed = removed)
        val cfg = backend.configProvider()
        if (!cfg.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val resp = try {
            backend.client.post("${cfg.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                // Jeton parental, envoyé seulement s'il est connu.
                backend.parentToken?.let { header("x-parent-token", it) }
                // Jeton admin, envoyé seulement s'il est connu.
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            // Any failure before a response arrives becomes a BackendException with a network
            // message.
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        if (resp.status.isSuccess()) {
            apply(resp.body<RemoteState>())
        } else {
            // A missing or unparsable error body gives null, which leads to the status-based
            // messages below.
            val err = runCatching { resp.body<ErrorBodyPublic>() }.getOrNull()
            val status = resp.status.value
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            // These callbacks run before the throw, so they take effect even though the caller
            // gets an exception.
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // Message du serveur s'il y en a un, sinon un message selon le statut HTTP.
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
