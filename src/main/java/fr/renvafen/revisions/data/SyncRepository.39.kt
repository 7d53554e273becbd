package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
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
     * Sérialise toutes les synchronisations.
     */
    private val mutex = Mutex()

    /**
     * Envoie l'action au serveur et applique l'état résultant.
     */
    suspend fun copyYear(fromYearId: String, toYearId: String) {
        // The lock stays held through the request and `apply`, so a second call waits until the
        // first result has been applied, and states are applied in call order.
        mutex.withLock {
            val request = ApiRequest(action = "copy_year", fromYearId = fromYearId, toYearId = toYearId)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            val response = try {
                // Trimming avoids a double slash when the URL ends with "/".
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
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return
            }
            // If the error body cannot be read, `err` is null and the message falls back to one
            // chosen by HTTP status.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These callbacks and the pause flag take effect before the exception below is thrown.
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            throw BackendException(
                err?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                },
                err?.code,
            )
        }
    }

}
