package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** Statut de mon code famille et empreinte du jeton de la famille. */
suspend fun SyncRepository.adminCodeStatus(): AdminCodeStatus {
    val backend = this.backend
    val request = ApiRequest("admin_code_status")
    val config = backend.configProvider()
    // Stops before any network call when the server is not configured.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }
    val response = try {
        backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only when that token is set.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        // Any failure of the request itself is rethrown as BackendException, with a message built
        // from the configured URL.
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    return if (response.status.isSuccess()) {
        response.body<AdminCodeStatus>()
    } else {
        // A body that fails to parse becomes null, so the status-based messages below still apply
        // instead of a parse error.
        val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val value = response.status.value
        // Le serveur a refusé le code FAMILLE.
        if (body?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        // Famille gelée/supprimée : avertir l'UI.
        if (body?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(body!!.code!!)
        }
        // Problème de crédit IA signalé par le serveur : on met en pause.
        if (body?.code == "ai_credit") {
            AiCredit.paused = true
        }
        throw BackendException(
            body?.error ?: when {
                value == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                value == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                value >= 500 -> "Le serveur ne répond pas ($value). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($value)."
            },
            body?.code,
        )
    }
}
