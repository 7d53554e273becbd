package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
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

class SyncRepository(private val backend: Backend, private val mutex: Mutex) {
    /**
     * Demande au serveur de rétablir la variante enregistrée à [logIndex] pour la leçon
     * [lessonId], puis applique l'état renvoyé.
     */
    @Throws(BackendException::class)
    suspend fun restoreVariant(lessonId: String, logIndex: Int) {
        // Holding the lock across both the request and apply keeps another call sharing this mutex
        // from interleaving its state change with this one.
        mutex.withLock {
            val function = "api"
            val request = ApiRequest(action = "restore_variant", lessonId = lessonId, logIndex = logIndex)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

            val response: HttpResponse = try {
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                // Any transport failure is rethrown as BackendException, so callers only handle
                // that one type.
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }

            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return@withLock
            }

            // Réponse en erreur : le corps peut contenir un code et un message lisibles.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These side effects run before the exception is thrown.
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            // The server's own message takes precedence over the status-based text.
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                    "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
    }
}
