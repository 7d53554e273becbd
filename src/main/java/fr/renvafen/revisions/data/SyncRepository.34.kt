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

/**
 * Client HTTP du backend partagé. Erreurs réseau/serveur → BackendException.
 * Si le serveur n'est pas configuré (!isConfigured), on lève une BackendException explicite.
 */
class SyncRepository(
    /** Socle HTTP partagé (client Ktor, config serveur, jetons, callbacks d'erreur). */
    private val backend: Backend,
) {
    /**
     * Held across the request and apply, so concurrent copies run one after another and each
     * returned state is applied whole.
     */
    private val mutex = Mutex()

    /**
     * Duplique une matière vers une autre année, puis applique l'état renvoyé
     * par le serveur.
     */
    @Throws(BackendException::class)
    suspend fun copySubject(subjectId: String, toYearId: String): Unit = mutex.withLock {
        val payload = ApiRequest(action = "copy_subject", subject_id = subjectId, to_year_id = toYearId)
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val resp = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(payload)
            }
        } catch (e: Exception) {
            // Any failure to get a response is rethrown as a BackendException naming the server
            // URL.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (resp.status.isSuccess()) {
            val state = resp.body<RemoteState>()
            apply(state)
        } else {
            // The error body may be missing or not this shape; err is then null and the
            // status-based message is used.
            val err = runCatching { resp.body<ErrorBodyPublic>() }.getOrNull()
            val code = err?.code
            // These callbacks run before the throw, so the caller still gets the exception.
            if (code == "bad_family_code") backend.onBadFamilyCode()
            if (code in INACTIVE_CODES) backend.onFamilyInactive(code!!)
            if (code == "ai_credit") AiCredit.setPaused(true)
            val msg = err?.error ?: when (resp.status.value) {
                401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                404 -> "Le serveur ne connaît pas cette fonction (" +
                    "api" +
                    ") : elle n'est peut-être pas déployée."
                else -> if (resp.status.value >= 500)
                    "Le serveur ne répond pas (${resp.status.value}). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else "Erreur du serveur (${resp.status.value})."
            }
            throw BackendException(msg, code)
        }
    }

}
