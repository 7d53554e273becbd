package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import fr.renvafen.revisions.platform.KeyValueStore
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.random.Random

// -------- Implantation : ping de santé --------

/** Envoie le ping (identifiant d'installation, plateforme, version). Crée et mémorise
 *  l'identifiant d'installation s'il manque. Échec réseau ou réponse en erreur :
 *  lève une BackendException. */
suspend fun SyncRepository.ping(store: KeyValueStore, platform: String, version: String) {
    var installId = store.getString("install_id")
    if (installId.isNullOrBlank()) {
        // Four random 64-bit values, taken unsigned so no minus sign appears, written in base 36
        // (up to 13 characters each) and joined by dashes.
        installId = (1..4)
            .joinToString("-") { Random.nextLong().toULong().toString(36) }
        // Saved before the request, so a failed ping reuses the same identifier next time.
        store.putString("install_id", installId)
    }
    val backend = backend
    val path = "api"
    val request = ApiRequest(
        action = "ping",
        installId = installId,
        platform = platform,
        version = version,
    )
    val config: AppConfig = backend.configProvider()
    // Checked before any network call, so an unconfigured app never sends a request.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configur\u00e9.")
    }
    val response: HttpResponse = try {
        // Trimming the trailing slash avoids a double slash before "functions".
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + path) {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only when that token is set.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }
    if (!response.status.isSuccess()) {
        // The error body is optional: an unreadable one falls back to a message by status.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // These callbacks and the credit flag run before the exception is thrown.
        if (errorBody?.code == "bad_family_code") {
            backend.onBadFamilyCode()
        }
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        // A server-supplied message takes precedence over the status-based text.
        val message = errorBody?.error ?: when {
            status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
            status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($path) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
            status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }
    response.body<OkResponse>()
}
