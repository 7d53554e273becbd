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

class SyncRepository(private val backend: Backend, private val mutex: Mutex) {

    suspend fun deleteScanPage(path: String) {
        // The lock serializes this with other calls sharing the mutex, so the request and the
        // apply of its returned state never interleave with theirs.
        mutex.withLock {
            // Example: "scans/12.jpg" gives bucket "scans" and id 12; a name that isn't a number
            // returns here without contacting the server.
            val bucket = path.substringBefore('/')
            // The page id is the file name without its extension.
            val id = path.substringAfter('/').substringBefore('.').toIntOrNull() ?: return
            val request = ApiRequest("delete_scan_page", bucket = bucket, id = id)

            val config = backend.configProvider()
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
                // On success the server's full state replaces local state.
                apply(response.body<RemoteState>())
                return
            }

            // An unreadable error body becomes null, so the status-based messages below apply.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (errorBody?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (errorBody?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(errorBody!!.code!!)
            }
            if (errorBody?.code == "ai_credit") {
                AiCredit.paused = true
            }
            val message = errorBody?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (api) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas (" + status +
                    "). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur (" + status + ")."
            }
            // The server's code travels with the exception so callers can tell failures apart.
            throw BackendException(message, errorBody?.code)
        }
    }
}
