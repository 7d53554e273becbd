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
    private val mutex: Mutex,
) {
    /** Supprime un examen côté serveur, puis recale l'état. */
    suspend fun deleteExam(id: String) {
        // The lock stays held through the request and the state update, so a concurrent call waits
        // until this server answer has been applied.
        mutex.withLock {
            val request = ApiRequest(action = "delete_exam", id = id)
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response = try {
                // Trailing slashes are dropped so a URL ending in "/" still gives a single slash
                // before "functions/v1/api".
                backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                // Transport failures become BackendException, so callers catch one exception type.
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                // Leaves the lock block early and skips the error handling below.
                return@withLock
            }
            // Message humain fourni par le serveur, sinon explication selon le statut HTTP.
            val error = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These callbacks run before the exception is thrown, even though the call still
            // fails.
            if (error?.code == "bad_family_code") backend.onBadFamilyCode()
            if (error?.code in INACTIVE_CODES) backend.onFamilyInactive(error!!.code!!)
            if (error?.code == "ai_credit") AiCredit.paused = true
            val message = error?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, error?.code)
        }
    }

}
