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
) {
    /**
     * Serialises saves, so each returned state is applied before the next upsert is sent.
     */
    private val mutex = Mutex()

    /**
     * Enregistre une année scolaire (création ou modification) sur le serveur, sous verrou,
     * puis applique l'état renvoyé par le serveur. En cas d'échec, une BackendException est levée.
     */
    suspend fun saveYear(year: SchoolYear) = mutex.withLock {
        val req = ApiRequest(action = "upsert_year", year = year)
        val config = backend.configProvider()
        if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val response = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // A missing or unreadable error body gives null here, so the status-based messages
            // below take over.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            val msg = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            // The !! holds only while INACTIVE_CODES contains no null, since a null err gives a
            // null code.
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.setPaused(true)
            throw BackendException(msg, err?.code)
        }
        apply(response.body<RemoteState>())
    }
}
