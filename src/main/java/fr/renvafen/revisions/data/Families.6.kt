package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Enregistre les réglages globaux des coûts IA (action admin_set_settings). */
suspend fun SyncRepository.adminSetSettings(settings: AdminSettings): AdminFamiliesResponse {
    val backend = backend
    val fn = "api"
    val request = AdminRequest(
        action = "admin_set_settings",
        credit_percent = settings.creditPercent,
        welcome_credit_cents = settings.welcomeCreditCents,
        claude_alert_cents = settings.claudeAlertCents,
    )
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        backend.client.post(
            HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // Each token header is sent only when that token is set.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        )
    } catch (e: Exception) {
        // Any failure of the call itself, before a status exists, becomes a BackendException.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message selon le statut.
        val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These checks are independent and their side effects run before the throw below.
        if (err?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (err?.code in INACTIVE_CODES) {
            // The !! relies on INACTIVE_CODES holding no null, so a match implies err and its code
            // are non-null.
            backend.onFamilyInactive(err!!.code!!)
        }
        if (err?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // The server's own message wins; the status fallbacks apply only without one.
        val message = err?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, err?.code)
    }
    return response.body()
}
