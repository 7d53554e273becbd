package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Modifie le montant donné d'une ligne de crédit (admin) et renvoie les crédits à jour. */
suspend fun SyncRepository.adminUpdateCredit(id: String, creditId: Long, donatedCents: Int): List<CreditEntry> {
    val backend = backend
    val function = "api"
    val request = AdminRequest("admin_update_credit", id, null, donatedCents, null, creditId)
    val config: AppConfig = backend.configProvider()
    // Fails before any request is made when the server is not configured.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only when that token is set, so a missing token adds no
            // header.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message selon le statut.
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These checks are independent so each matching code triggers its hook, and the exception
        // is still thrown afterwards.
        if (body?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (body?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(body!!.code!!)
        }
        if (body?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // The server's own error text wins; the status-based messages are only a fallback.
        val message = body?.error ?: when {
            status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
            status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, body?.code)
    }
    return response.body<CreditsResponse>().credits
}
