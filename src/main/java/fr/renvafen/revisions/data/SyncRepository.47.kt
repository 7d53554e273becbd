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
    private val mutex: Mutex,
) {
    /** Crée un partage sous le verrou et renvoie le code renvoyé par le serveur. */
    suspend fun createShare(kind: String, id: String, title: String, includePhotos: Boolean): String =
        mutex.withLock {
            call(
                ApiRequest("create_share", share = kind, id = id, title = title, includePhotos = includePhotos)
            ).shareToken ?: throw BackendException("Le serveur n'a pas renvoyé de code.")
        }

    /** Appel backend ; applique le RemoteState renvoyé par le serveur. */
    private suspend fun call(req: ApiRequest): RemoteState {
        val cfg = backend.configProvider.invoke()
        if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

        val resp = try {
            // trimEnd keeps a configured URL ending in "/" from producing a double slash before
            // the path.
            backend.client.post("${cfg.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            // Every transport failure surfaces as BackendException, so callers handle a single
            // error type.
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }

        if (!resp.status.isSuccess()) {
            // An empty or unparseable error body gives null, so the message falls back to the
            // status-based text.
            val eb = runCatching { resp.body<ErrorBodyPublic>() }.getOrNull()
            val status = resp.status.value
            if (eb?.code == "bad_family_code") backend.onBadFamilyCode.invoke()
            // The !! assertions assume INACTIVE_CODES never contains null.
            if (eb?.code in INACTIVE_CODES) backend.onFamilyInactive.invoke(eb!!.code!!)
            if (eb?.code == "ai_credit") AiCredit.setPaused(true)
            // Message du serveur en priorité, sinon selon le statut HTTP.
            val msg = eb?.error ?: when (status) {
                401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                in 500..Int.MAX_VALUE -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une " +
                    "semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(msg, eb?.code)
        }
        val state = resp.body<RemoteState>()
        // Server state is applied only after a successful response, before it is returned.
        apply(state)
        return state
    }

}
