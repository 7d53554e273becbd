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

// Sets the Claude balance (in cents) on the server. A failed reply is turned
// into a BackendException, after its error body has been read if possible.
suspend fun SyncRepository.adminSetClaudeBalance(cents: Int): AdminFamiliesResponse {
    val backend = backend
    val function = "api"
    val request = AdminRequest(action = "admin_claude_balance", claudeBalanceCents = cents)
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        backend.client.post {
            method = HttpMethod.Post
            // Trimming avoids a double slash: a base ending in "/" still yields
            // ".../functions/v1/api".
            url(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function")
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only when that token is set.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a message by status.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These reactions run before the throw below, so the caller still gets the exception after
        // the shared state has been updated.
        if (errorBody?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        // The non-null assertions rely on INACTIVE_CODES holding no null, so a missing body or
        // code never matches here.
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // Server-supplied text takes priority. The status wording is used only when the body or
        // its error field is missing.
        val message = errorBody?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }
    return response.body()
}
