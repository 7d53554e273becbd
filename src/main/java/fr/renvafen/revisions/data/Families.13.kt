package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Récupère les crédits d'une famille via l'API d'administration. */
suspend fun SyncRepository.adminFamilyCredits(id: String): List<CreditEntry> {
    val backend = backend
    val fn = "api"
    val request = AdminRequest("admin_family_credits", id)
    val config: AppConfig = backend.configProvider()
    // Fails before any request is built, so an unconfigured app never attempts a network call.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        backend.client.post {
            method = HttpMethod.Post
            url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only when that token is present.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        // Any exception from the call is reported as a BackendException carrying a readable
        // network message.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : on retombe sur un message selon le statut HTTP.
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These code-specific side effects run before the throw below, so they still happen when
        // the caller catches the error.
        if (body?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (body?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(body!!.code!!)
        }
        if (body?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // The server's own error text takes priority over the status-based fallback.
        val message = body?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, body?.code)
    }
    return response.body<CreditsResponse>().credits
}
