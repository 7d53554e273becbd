package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// --- Administration (via `api`) ---

/** Renomme une famille (action `admin_rename` de la fonction `api`). */
suspend fun SyncRepository.adminRename(id: String, name: String): AdminFamiliesResponse {
    val backend = backend
    val fn = "api"
    val request = AdminRequest(action = "admin_rename", familyId = id, name = name)
    val config = backend.configProvider()
    // Checked before any request, so an unconfigured app sends nothing.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }

    // Seuls les échecs réseau de l'envoi sont traduits en message lisible.
    val response: HttpResponse = try {
        // trimEnd keeps a configured trailing slash from doubling the slash before functions/v1.
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$fn") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }

    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on se rabat sur le code HTTP.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These side effects run before the exception is thrown, so backend and AiCredit state
        // change even if the caller catches the error.
        if (errorBody?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // Server-supplied error text always wins; the status-based messages apply only when the
        // body is unreadable or has no error field.
        val message = errorBody?.error ?: when {
            status == 401 ->
                "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 ->
                "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
            status >= 500 ->
                "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }

    return response.body()
}
