package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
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

/**
 * Synchronisation avec le Backend. Stratégie « serveur faisant foi » :
 * chaque écriture renvoie l'état complet, appliqué tel quel sur le cache local.
 *
 * Les écritures sont sérialisées par un Mutex.
 */
class SyncRepository(
    private val backend: Backend,
    private val mutex: Mutex,
) {
    suspend fun saveAssignment(assignment: Assignment) {
        // The lock covers both the request and apply, so replies are applied in the order the
        // writes were sent and an older state never overwrites a newer one.
        mutex.withLock {
            val request = ApiRequest("upsert_assignment", assignment = assignment)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response: HttpResponse = try {
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                // Échec réseau : message lisible pour l'utilisateur
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (!response.status.isSuccess()) {
                // A body that is not the expected JSON gives null, and the message then falls back
                // to the status code.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (err?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (err?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(err!!.code!!)
                }
                if (err?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                // The server's own error text takes precedence over the status-based message.
                val message = err?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
            // Only reached on success; the full state replaces the local cache.
            val state: RemoteState = response.body()
            apply(state)
        }
    }

}
