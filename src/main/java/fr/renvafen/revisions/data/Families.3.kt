package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// ══════════════════════════════════════════════════════════════════════════════
// admin_families : liste des familles
// ══════════════════════════════════════════════════════════════════════════════

suspend fun SyncRepository.adminFamilies(): AdminFamiliesResponse {
    val backend = this.backend
    val fn = "api"
    val request = AdminRequest("admin_families")
    val config = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only when that token is set.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        // Any failure while sending, such as no connection, becomes a BackendException with a
        // readable message.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur peut être absent ou illisible : on ne le lit qu'au mieux.
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These checks are independent: each matching side effect runs before the throw below,
        // whatever message is chosen.
        if (body?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (body?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(body!!.code!!)
        }
        if (body?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // An error text sent by the server wins; the status-based messages apply only when the
        // body has none.
        val message = body?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else          -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, body?.code)
    }
    return response.body()
}
