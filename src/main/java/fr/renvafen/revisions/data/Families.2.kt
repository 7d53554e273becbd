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

/** État public de la famille. */
suspend fun SyncRepository.familyStatus(): FamilyStatus {
    val backend = backend
    val fn = "api"
    val request = ApiRequest("family_status")
    val config: AppConfig = backend.configProvider()
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val res: HttpResponse = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + fn) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Tokens are sent only when present.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        // Every transport failure becomes a BackendException, so callers handle a single error
        // type.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!res.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a message built from the status.
        val err = runCatching { res.body<ErrorBodyPublic>() }.getOrNull()
        val code = res.status.value
        if (err?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (err?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(err!!.code!!)
        }
        if (err?.code == "ai_credit") {
            AiCredit.setPaused(true)
        }
        // The server's own message wins. The status-based texts are used only when the body has
        // none.
        val message = err?.error ?: when {
            code == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            code == 404 -> "Le serveur ne connaît pas cette fonction (" + fn +
                ") : elle n'est peut-être pas déployée."
            code >= 500 -> "Le serveur ne répond pas (" + code +
                "). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur (" + code + ")."
        }
        throw BackendException(message, err?.code)
    }
    val status: FamilyStatus = res.body()
    // A missing credit counts as 1, so it does not pause AI. Zero or below pauses it. Any success
    // also clears a pause set by an earlier "ai_credit" error.
    AiCredit.setPaused((status.aiCreditCents ?: 1) <= 0)
    return status
}
