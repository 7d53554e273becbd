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

class SyncRepository(
    private val backend: Backend,
) {
    /**
     * Serializes setGrade calls so each server state is applied in request order; a second call
     * waits until the first has applied or thrown.
     */
    private val mutex = Mutex()

    /** Records a grade for an exam of the given child and applies the state returned by the server. */
    @Throws(BackendException::class)
    suspend fun setGrade(examId: String, childId: String, score: Double?, maxScore: Double?) {
        mutex.withLock {
            val function = "api"
            val request = ApiRequest(
                action = "set_grade",
                childId = childId,
                examId = examId,
                score = score,
                maxScore = maxScore,
            )
            // Config is read on every call, so a changed server address or secret takes effect on
            // the next grade.
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured()) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            val response: HttpResponse = try {
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (!response.status.isSuccess()) {
                // The error body is optional: fall back to a message based on the status code.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                // These callbacks run before the throw, so the caller gets both the side effect
                // and the exception.
                if (err?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (err?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(err!!.code!!)
                }
                if (err?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                // The server's own error text wins over the status-based fallback.
                val message = err?.error ?: when {
                    status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($function) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                    status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
            // Runs only on a success status, still under the lock.
            apply(response.body<RemoteState>())
        }
    }
}
