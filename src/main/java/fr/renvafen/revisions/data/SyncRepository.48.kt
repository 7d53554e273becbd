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
 * Accès au serveur : envoie les actions à l'API (fonction « api »), reçoit l'état
 * et applique ce que le serveur calcule.
 */
class SyncRepository(
    private val db: AppDatabase,
    private val os: OsApis,
    private val backend: Backend,
) {
    // Un seul échange serveur à la fois.
    private val mutex = Mutex()

    /**
     * Sends "revoke_share" with the code and applies the state the server returns; every failure
     * surfaces as a BackendException.
     */
    suspend fun revokeShare(code: String) {
        // The lock also covers applying the returned state, so applying one reply never overlaps
        // another exchange.
        mutex.withLock {
            val request = ApiRequest(action = "revoke_share", code = code)
            val config = backend.configProvider()
            // Checked before anything is sent, so an unconfigured server makes no network call.
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            // Seules les erreurs d'envoi sont traduites en message réseau.
            val response = try {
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
            if (response.status.isSuccess()) {
                // Outside the try, so a success reply that fails to decode is not reported as a
                // network error.
                val state = response.body<RemoteState>()
                apply(state)
            } else {
                // Corps d'erreur facultatif : illisible, il est ignoré.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                // These side effects each run on their own before the throw below.
                if (err?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (err?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(err!!.code!!)
                }
                if (err?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                // The server's own text wins. The status only picks a fallback, and the error code
                // is passed on either way.
                val message = err?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
        }
    }

}
