package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Supprime un crédit (action admin) et renvoie la liste des crédits à jour. */
suspend fun SyncRepository.adminDeleteCredit(id: String, creditId: Long): List<CreditEntry> {
    val backend = backend
    val function = "api"
    val request = AdminRequest("admin_delete_credit", id, creditId = creditId)
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$function") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Token headers are sent only when a token is held.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        // Transport failures are rethrown as BackendException, so callers catch a single exception
        // type.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    // Every listed code triggers its side effect before the throw below, so the callbacks run even
    // though this call fails.
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : un décodage raté retombe sur un message générique.
        val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        if (err?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (err?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(err!!.code!!)
        }
        if (err?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // The server's own error text wins; the status-based messages apply only when the body has
        // none.
        val message = err?.error ?: when {
            status == 401 ->
                "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 ->
                "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
            status >= 500 ->
                "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, err?.code)
    }
    return response.body<CreditsResponse>().credits
}
