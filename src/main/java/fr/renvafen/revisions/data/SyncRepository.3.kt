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
    // Sérialise les requêtes envoyées au serveur.
    private val mutex: Mutex = Mutex(),
) {

    suspend fun mergeSubject(subjectId: String, intoId: String) {
        // The lock is held through the request and apply, so concurrent calls reach the server and
        // update local state one at a time, in order.
        mutex.withLock {
            val request = ApiRequest(type = "merge_subject", subjectId = subjectId, intoId = intoId)
            val config = backend.configProvider()
            // Fails before any network call.
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

            // Capture réseau isolée : les erreurs de réseau sont catchées ici
            val response = try {
                backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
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
                // An unreadable error body gives null, so the message falls back to the
                // status-based text below.
                val errBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                // Flags and callbacks fire before the exception is thrown, so they take effect
                // even though this call fails.
                if (errBody?.code == "bad_family_code") backend.onBadFamilyCode.invoke()
                if (errBody?.code in INACTIVE_CODES) backend.onFamilyInactive.invoke(errBody!!.code!!)
                if (errBody?.code == "ai_credit") AiCredit.paused = true
                val message = errBody?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, errorCode = errBody?.code)
            }

            apply(response.body<RemoteState>())
        }
    }
}
