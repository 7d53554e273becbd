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

suspend fun SyncRepository.adminAddCredit(id: String, donatedCents: Int): AdminFamiliesResponse {
    val backend = backend
    val function = "api"
    val request = AdminRequest(action = "admin_add_credit", familyId = id, donatedCents = donatedCents)
    val config: AppConfig = backend.configProvider()
    // Fails before any network request is attempted.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response: HttpResponse = try {
        // Trimming trailing slashes keeps the path from containing a double slash when the
        // configured URL ends with one.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // The parent and admin tokens are sent only when present.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a message built from the status.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These callbacks and the credit pause run before the exception is thrown, so callers see
        // the updated state even though the call fails.
        if (errorBody?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // A server-supplied message takes precedence; the status-based texts apply only when the
        // body has no message.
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
