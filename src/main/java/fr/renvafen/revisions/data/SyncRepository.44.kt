package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal class SyncRepository(private val backend: Backend) {

    /**
     * Enregistre l'appareil auprès du serveur avec le mot de passe : met à jour le jeton
     * parent et renvoie le jeton du nouvel appareil.
     */
    suspend fun registerDevice(password: String, deviceName: String?): String {
        val request = ApiRequest(
            action = "register_device",
            password = password,
            deviceName = deviceName,
        )
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        // Les appels transitent par l'Edge Function unique `api`, protégée par le secret d'application.
        val function = "api"
        val response = try {
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // An error body that is not JSON or lacks these fields gives null here, so the
            // status-based message below is used instead of a parsing failure.
            val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (body?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            // The non-null assertions rely on INACTIVE_CODES holding no null, so a missing body or
            // code fails this test first.
            if (body?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(body!!.code!!)
            }
            if (body?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // A message sent by the server takes precedence over the text derived from the status.
            val message = body?.error ?: when {
                status == 401 ->
                    "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 ->
                    "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 ->
                    "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, body?.code)
        }
        val auth = response.body<AuthResponse>()
        // The parent token is replaced before the device token is checked, so it is updated even
        // when this call then throws.
        backend.parentToken = auth.parentToken
        return auth.deviceToken ?: throw BackendException("Le serveur n'a pas renvoyé de jeton.")
    }
}
