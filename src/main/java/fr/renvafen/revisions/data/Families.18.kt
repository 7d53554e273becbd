package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Envoie le code administrateur au backend et garde le token admin renvoyé.
 * Les réponses d'erreur sont traduites en [BackendException].
 */
suspend fun SyncRepository.adminUnlock(code: String) {
    val function = "api"
    val request = ApiRequest(action = "admin_unlock", adminCode = code)
    val config = backend.configProvider()
    // Checked before any request, so nothing is sent without a configured URL and secret.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configur\u00e9.")
    }
    val response: HttpResponse = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        // An exception raised while sending becomes a BackendException carrying a network error
        // message.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message générique.
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These hooks run before the throw, so backend state and AiCredit change even though the
        // caller still receives an exception.
        if (body?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (body?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(body!!.code!!)
        }
        if (body?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // The server's own error text takes precedence; the status-based texts are used only when
        // the body is unreadable or carries no error.
        val message = body?.error ?: when {
            status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($function) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
            status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, body?.code)
    }
    // The admin token is replaced only after a successful response; every failure path above
    // leaves the previous token unchanged.
    backend.adminToken = response.body<AdminTokenResponse>().adminToken
}
