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

class SyncRepository(private val backend: Backend) {

    private val mutex = Mutex()

    /** Supprime un membre côté serveur, puis applique l'état renvoyé. */
    suspend fun deleteMember(id: String) {
        // Holding the lock across both the request and apply() means concurrent calls run one at a
        // time, and each returned state is applied in order.
        mutex.withLock {
            val request = ApiRequest(action = "delete_member", memberId = id)
            val config = backend.configProvider()
            // Nothing is sent when the server is unconfigured.
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            val response: HttpResponse = try {
                // trimEnd stops a trailing slash from producing "//functions".
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }

            if (response.status.isSuccess()) {
                val state: RemoteState = response.body()
                apply(state)
                return
            }

            // Réponse en erreur : le corps peut porter un code et un message lisibles.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These hooks run before the exception is thrown, so they fire even if the caller
            // catches it.
            if (errorBody?.code == "bad_family_code") backend.onBadFamilyCode()
            if (errorBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errorBody!!.code!!)
            if (errorBody?.code == "ai_credit") AiCredit.paused = true
            // A server-supplied message takes precedence over the status text.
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
