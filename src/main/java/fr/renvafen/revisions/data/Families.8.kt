package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Administration : ajoute [cents] centimes de crédit Claude. Les erreurs (mauvais jeton, réseau,
 * serveur) lèvent une [BackendException].
 */
suspend fun SyncRepository.adminClaudeTopUp(cents: Int): AdminFamiliesResponse {
    val backend = backend
    val request = AdminRequest("admin_claude_topup", claudeTopupCents = cents)
    val config = backend.configProvider()
    if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    val response = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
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
        // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message selon le statut.
        val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These callbacks run before the exception is thrown, so the backend state is updated even
        // if the caller ignores the error.
        if (err?.code == "bad_family_code") backend.onBadFamilyCode()
        // The !! operators rely on INACTIVE_CODES containing no null, so a match implies both err
        // and its code are set.
        if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
        if (err?.code == "ai_credit") AiCredit.paused = true
        // The server's own message takes precedence over the status-based text.
        val message = err?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, err?.code)
    }
    return response.body()
}
