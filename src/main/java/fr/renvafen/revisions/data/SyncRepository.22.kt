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

/**
 * Sends writes to the backend's « api » function one at a time and applies the
 * returned remote state. Any server error comes back as a BackendException.
 */
class SyncRepository(
    private val backend: Backend,
    private val mutex: Mutex = Mutex(),
) {

    suspend fun saveExam(exam: Exam) {
        // The lock runs one save at a time, so each returned state is applied in request order.
        mutex.withLock {
            val function = "api"
            val request = ApiRequest(action = "upsert_exam", exam = exam)
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            val response: HttpResponse = try {
                backend.client.post {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function")
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    // Token headers are sent only when a token is set.
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                // Any failure of the call itself becomes a BackendException, so callers handle one
                // exception type.
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }

            if (response.status.isSuccess()) {
                val state = response.body<RemoteState>()
                // Applied while still holding the lock, so a later save cannot overtake it.
                apply(state)
                return
            }

            // Error reply: the body is optional, fall back to a message based on the status.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These side effects run before the throw, and more than one can apply to the same
            // reply.
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // The server's own message wins; the status text is only a fallback.
            val message = err?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($function) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
    }
}
