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

class SyncRepository(private val backend: Backend) {
    private val mutex = Mutex()

    // Sends the delete request under the mutex, applies the returned state on success,
    // and turns failures into BackendException.
    suspend fun deleteAssignment(id: String) {
        // Deletes are serialized so each returned state is applied in the order the requests were
        // made. The lock is not reentrant, so nothing inside may call back into this mutex.
        mutex.withLock {
            val request = ApiRequest(action = "delete_assignment", assignmentId = id)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            val response: HttpResponse = try {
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
                apply(response.body<RemoteState>())
                return
            }
            // An unreadable error body becomes null, so the status-based message below is used.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These hooks run before the exception is thrown, and the failure still reaches the
            // caller.
            if (errorBody?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (errorBody?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(errorBody!!.code!!)
            }
            if (errorBody?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // The server's own error text takes precedence over the status-based wording.
            val message = errorBody?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (api) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, errorBody?.code)
        }
    }
}
