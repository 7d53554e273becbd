package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Active ou désactive le code admin. Lève [BackendException] avec le vrai message d'erreur si ça échoue. */
suspend fun SyncRepository.adminSetCodeEnabled(enabled: Boolean): AdminCodeStatus {
    val backend = backend
    val request = ApiRequest("admin_code_enabled", enabled = enabled)
    val config = backend.configProvider()
    // Checked before any request, so an unconfigured server fails without network traffic.
    if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    suspend fun postToApi(): HttpResponse {
        return backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only when that token is set.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    }
    // Any failure of the request itself becomes a BackendException built from the exception and
    // the URL.
    val response = try {
        postToApi()
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (response.status.isSuccess()) return response.body()
    // An unreadable error body becomes null, so the message falls back to the HTTP status below.
    val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
    val status = response.status.value
    // Code famille incorrect : on prévient l'appli.
    if (body?.code == "bad_family_code") backend.onBadFamilyCode()
    // Famille inactive : on transmet le code reçu.
    body?.code?.takeIf { it in INACTIVE_CODES }?.let { backend.onFamilyInactive(it) }
    // Crédit IA épuisé : marque le service en pause.
    if (body?.code == "ai_credit") AiCredit.setPaused(true)
    // The server's own error text wins over the status messages; its code is passed on even when
    // that text is absent.
    throw BackendException(
        body?.error ?: when {
            status == 401 ->
                "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 ->
                "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
            status >= 500 ->
                "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        },
        code = body?.code,
    )
}
