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

class SyncRepository(private val backend: Backend) {

    /** Sérialise les actions d'écriture. */
    private val mutex = Mutex()

    /**
     * Renomme un objet via une requête `upsert` puis applique l'état distant
     * renvoyé. Un échec lève [BackendException].
     */
    @Throws(BackendException::class)
    suspend fun rename(kind: String?, id: String?, title: String?, unitNumber: Int?, unitLabel: String?) {
        // The lock covers building the request, the call and applying the reply, so two renames
        // never interleave, and one cannot apply stale state over the other.
        mutex.withLock {
            val (body, touched) = Catalog.renamed(kind, id, title, unitNumber, unitLabel)
            // Only the fields listed in touched go into the upsert.
            val request = body.upsertRequest { it in touched }
            val config = backend.configProvider()
            if (!config.isConfigured()) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response = try {
                backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    // Each token header is sent only when that token is non-null.
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                // Any failure of the call itself is rethrown as BackendException, so callers
                // handle only that type.
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (!response.status.isSuccess()) {
                // An unreadable error body gives null, and the message then falls back to the HTTP
                // status.
                val payload = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (payload?.code == "bad_family_code") backend.onBadFamilyCode()
                if (payload?.code in INACTIVE_CODES) backend.onFamilyInactive(payload!!.code!!)
                if (payload?.code == "ai_credit") AiCredit.setPaused(true)
                throw BackendException(
                    payload?.error ?: when {
                        status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                        status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                        status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                        else -> "Erreur du serveur ($status)."
                    },
                    payload?.code,
                )
            }
            apply(response.body<RemoteState>())
        }
    }

}
