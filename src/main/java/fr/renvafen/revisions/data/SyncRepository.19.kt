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

class SyncRepository internal constructor(backend: Backend) {

    private val backend = backend

    // Sérialise les mutations côté client.
    private val mutex = Mutex()


    /** Met à jour la liste des élèves rattachés à une matière, puis aligne le cache. */
    suspend fun setSubjectChildren(subjectId: String, childIds: List<String>) {
        // The lock covers the request and the cache update, so concurrent mutations cannot
        // interleave, and a slow request blocks the next one.
        mutex.withLock {
            val (subjects, touched) = Catalog.withSubjectChildren(subjectId, childIds)
            // Only subjects in `touched` are sent, not the whole catalog.
            val body = upsertRequest(subjects) { it in touched }
            val config = backend.configProvider()
            // Checked before any request, so an unconfigured app fails without network traffic.
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val function = "api"
            val response = try {
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(body)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                // This `return` leaves the whole function, and the lock is released.
                apply(response.body<RemoteState>())
                return
            }

            // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur le code HTTP.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These checks are independent: each matching hook runs, and the error is still thrown
            // below.
            if (errorBody?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (errorBody?.code in INACTIVE_CODES) {
                // The `!!` assumes INACTIVE_CODES holds no null.
                backend.onFamilyInactive(errorBody!!.code!!)
            }
            if (errorBody?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // The server's message wins; otherwise the status decides, e.g. 503 gives "Le serveur
            // ne répond pas (503)…".
            val message = errorBody?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, errorBody?.code)
        }
    }
}
