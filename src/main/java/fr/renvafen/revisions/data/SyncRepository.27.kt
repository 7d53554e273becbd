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

class SyncRepository(private val store: DataStore) {
    private val backend = Backend(store)

    /** Serialise les opérations (une seule requête à la fois). */
    private val mutex = Mutex()

    // ── Réglages de la famille ──

    suspend fun saveFamilySettings(value: FamilySettings) = mutex.withLock {
        // The lock spans the request and apply, so concurrent saves reach the server and update
        // local state one at a time.
        val request = ApiRequest(action = "set_app_settings", settings = value)
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val functionName = "api"
        val response: HttpResponse = try {
            // trimEnd('/') keeps a configured URL ending in "/" from producing
            // "//functions/v1/api".
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + functionName) {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            // Any failure before a response arrives is rethrown as BackendException, so callers
            // handle one exception type.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (response.status.isSuccess()) {
            apply(response.body<RemoteState>())
        } else {
            // The error body is optional: an unreadable one falls back to a message built from the status.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These hooks run before the throw and are not exclusive; the call still ends with
            // BackendException.
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // A message sent by the server takes precedence over the status-based fallback.
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($functionName) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
    }

}
