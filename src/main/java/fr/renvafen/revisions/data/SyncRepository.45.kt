package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SyncRepository(private val backend: Backend) {

    /** Déverrouille l'appareil désigné par son jeton et conserve le jeton parent renvoyé. */
    suspend fun unlockDevice(deviceToken: String) {
        val response = post<AuthResponse>("api", ApiRequest(action = "unlock_device", device_token = deviceToken))
        // Overwrites the stored token, so every later call sends it as x-parent-token.
        backend.parentToken = response.parentToken
    }

    private suspend inline fun <reified T : Any> post(function: String, request: ApiRequest): T {
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$function") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            // Any transport failure becomes a BackendException, so callers handle one exception
            // type.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (response.status.isSuccess()) return response.body<T>()

        // An unreadable error body yields null, which falls back to the status-based messages
        // below.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val code = response.status.value
        // These checks run independently and before the throw, so their side effects happen even
        // though the call fails.
        if (errorBody?.code == "bad_family_code") {
            // Code famille refusé par le serveur : on le signale.
            backend.onBadFamilyCode()
        }
        // L'abonnement de la famille n'est plus actif.
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        // Code `ai_credit` : on met le crédit IA en pause.
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // A server-supplied error text always takes precedence over the status-code message.
        val message = errorBody?.error ?: when {
            code == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            code == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
            code >= 500 -> "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($code)."
        }
        throw BackendException(message, errorBody?.code)
    }
}
