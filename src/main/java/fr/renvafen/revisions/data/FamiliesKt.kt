package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Supprime la famille [id] (action administrateur) : POST JSON sur la fonction "api".
 * Authentification via l'en-tête x-app-secret ; les éventuels jetons (profil parent, admin)
 * sont transmis eux aussi.
 */
suspend fun SyncRepository.adminDeleteFamily(id: String): AdminFamiliesResponse {
    val b = backend
    val path = "api"
    val req = AdminRequest("admin_delete_family", id)
    val cfg = b.configProvider()
    if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
    val s = try {
        val url = cfg.supabaseUrl.trimEnd('/') + "/functions/v1/$path"
        b.client.preparePost(url) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", cfg.appSecret)
            // Token headers are sent only when the token is non-null.
            b.parentToken?.let { header("x-parent-token", it) }
            b.adminToken?.let { header("x-admin-token", it) }
            setBody(req)
        }.execute()
    } catch (e: Exception) {
        // Any exception during the request surfaces as a BackendException with a readable message.
        throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
    }
    if (!s.status.isSuccess()) {
        // If the error body isn't the expected JSON, err becomes null and the message falls back
        // to one chosen by HTTP status.
        val err = runCatching { s.body<ErrorBodyPublic>() }.getOrNull()
        val httpStatus = s.status.value
        if (err?.code == "bad_family_code") b.onBadFamilyCode()
        // Famille suspendue/supprimée : on prévient l'application avec le code reçu.
        if (err?.code in INACTIVE_CODES) b.onFamilyInactive(err!!.code!!)
        // Crédits IA épuisés : l'IA est mise en pause.
        if (err?.code == "ai_credit") AiCredit.paused = true
        throw BackendException(
            err?.error ?: when {
                httpStatus == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                httpStatus == 404 -> "Le serveur ne connaît pas cette fonction ($path) : elle n'est peut-être pas déployée."
                httpStatus >= 500 -> "Le serveur ne répond pas ($httpStatus). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($httpStatus)."
            },
            err?.code,
        )
    }
    return s.body()
}
