package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Réinitialise le mot de passe parent de la famille [id] : POST authentifié (app secret + jetons)
 * sur l'enveloppe api. 200 → objet, sinon [BackendException].
 */
suspend fun SyncRepository.adminResetParentPassword(id: String): AdminFamiliesResponse {
    val s = backend
    val function = "api"
    val body = AdminRequest("admin_reset_parent_password", id)
    val config = s.configProvider()
    if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    val response = try {
        s.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$function") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // A token header is sent only when that token is non-null.
            s.parentToken?.let { header("x-parent-token", it) }
            s.adminToken?.let { header("x-admin-token", it) }
            setBody(body)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (response.status.isSuccess()) return response.body<AdminFamiliesResponse>()
    // Decoding the error body can fail on an empty or non-JSON reply; runCatching turns that into
    // null so a status-based message is used instead of a decoding exception.
    val error = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
    val status = response.status.value
    // These callbacks run before the throw, so they act on the error code even though the caller
    // only receives the exception.
    if (error?.code == "bad_family_code") s.onBadFamilyCode()
    if (error?.code in INACTIVE_CODES) s.onFamilyInactive(error!!.code!!)
    // Plafond de crédit IA atteint : l'IA passe en pause.
    if (error?.code == "ai_credit") AiCredit.paused = true
    // Message par défaut quand l'API répond une erreur sans message.
    val message = error?.error ?: when {
        status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
        status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
        status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
        else -> "Erreur du serveur ($status)."
    }
    throw BackendException(message, error?.code)
}
