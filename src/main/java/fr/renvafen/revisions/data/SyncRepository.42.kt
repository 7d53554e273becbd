package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SyncRepository(private val backend: Backend) {

    // Changes the parent password on the server and keeps the parent token it returns.
    suspend fun setParentPassword(newPassword: String, currentPassword: String?) {
        // Used both in the URL and in the 404 message.
        val fn = "api"
        val body = ApiRequest(
            action = "set_parent_password",
            parentPassword = currentPassword,
            newPassword = newPassword,
        )
        val cfg: AppConfig = backend.configProvider()
        if (!cfg.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response: HttpResponse = try {
            backend.client.preparePost(
                cfg.supabaseUrl.trimEnd('/') + "/functions/v1/" + fn,
            ) {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(body)
            }.execute()
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // A missing or unparsable error body gives null here, so the status-based messages
            // below are used instead.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            // The server's own error text wins over these generic status messages.
            val msg = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            // The server code travels with the message so callers can react to it.
            throw BackendException(msg, err?.code)
        }
        val res = response.body<AuthResponse>()
        // Replaces whichever parent token was sent in the request header.
        backend.parentToken = res.parentToken
    }

}
