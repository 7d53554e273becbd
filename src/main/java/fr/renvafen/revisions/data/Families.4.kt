package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Change le statut d'une famille depuis l'espace administrateur. */
suspend fun SyncRepository.adminSetStatus(id: String, status: String): AdminFamiliesResponse {
    val backend = backend
    val fn = "api"
    val request = AdminRequest("admin_set_status", id = id, status = status)
    val config = backend.configProvider()
    if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    val response: HttpResponse = try {
        // trimEnd drops trailing slashes, so a base URL saved with one still gives a single slash
        // before /functions/v1/api.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$fn") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        // Any failure to reach the server becomes a BackendException, so callers handle one
        // exception type.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il ne se lit pas, on retombe sur un message selon le code HTTP.
        val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val code = response.status.value
        // These side effects run before the throw, so session and credit state update even though
        // the call fails.
        if (err?.code == "bad_family_code") backend.onBadFamilyCode()
        if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
        if (err?.code == "ai_credit") AiCredit.paused = true
        // The server's own message wins; the status-code text applies only when the body had none.
        val message = err?.error ?: when {
            code == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            code == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            code >= 500 -> "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($code)."
        }
        throw BackendException(message, err?.code)
    }
    return response.body()
}
