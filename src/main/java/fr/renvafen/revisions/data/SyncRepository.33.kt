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
) {
    private val mutex = Mutex()

    suspend fun setSubjectYear(subjectId: String, yearId: String) {
        // The lock makes concurrent calls run one at a time, so each response is applied before
        // the next change is built.
        mutex.withLock {
            val (subjects, changed) = Catalog.withSubjectYear(subjectId, yearId)
            val request = upsertRequest(subjects) { changed.contains(it) }
            val config = backend.configProvider()
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            // Only building and sending the request is reported as a network error.
            val response: HttpResponse = try {
                // Removing trailing slashes avoids a double slash before the path.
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
            if (!response.status.isSuccess()) {
                // If the error body cannot be parsed, this is null and the message falls back to
                // the status code.
                val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val code = response.status.value
                // These callbacks do not return early, so the error below is still thrown.
                if (errorBody?.code == "bad_family_code") backend.onBadFamilyCode()
                if (errorBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errorBody!!.code!!)
                if (errorBody?.code == "ai_credit") AiCredit.paused = true
                // Server-supplied error text takes precedence over the status-based messages.
                val msg = errorBody?.error ?: when {
                    code == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    code == 404 -> "Le serveur ne connaît pas cette fonction (" + "api" + ") : elle n'est peut-être pas déployée."
                    code >= 500 -> "Le serveur ne répond pas (" + code + "). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur (" + code + ")."
                }
                throw BackendException(msg, errorBody?.code)
            }
            apply(response.body<RemoteState>())
        }
    }

}
