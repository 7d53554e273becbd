package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/** La session « administration » est-elle ouverte ? */
val SyncRepository.adminUnlocked: Boolean
    get() = this.backend.adminToken != null

/** Consommation d'aide-devoirs. */
suspend fun SyncRepository.aiUsage(): AiUsage {
    val backend = this.backend
    val functionName = "api"
    val request = ApiRequest("ai_usage")
    val config = backend.configProvider()
    // Fails before any network call when the server is not configured.
    if (!config.isConfigured) {
        throw BackendException("Le serveur n'est pas configuré.")
    }

    // Le code secret de l'application voyage en en-tête, pas dans le corps.
    val response: HttpResponse = try {
        backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$functionName") {
            contentType(ContentType.Application.Json)
            header("x-app-secret", config.appSecret)
            // Each token header is sent only while its session is open.
            backend.parentToken?.let { header("x-parent-token", it) }
            backend.adminToken?.let { header("x-admin-token", it) }
            setBody(request)
        }
    } catch (e: Exception) {
        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
    }

    if (!response.status.isSuccess()) {
        // Même quand la réponse d'échec n'a pas la bonne forme `{error, code}`, l'appelant
        // doit recevoir un message exploitable, pas l'exception brute du moteur de
        // sérialisation.
        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val status = response.status.value
        // Code d'application dédié → l'interface peut basculer sur le bon écran.
        if (errorBody?.code == "bad_family_code") backend.onBadFamilyCode()
        // The `!!` holds only if INACTIVE_CODES has no null entry; a missing code then never
        // matches.
        if (errorBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errorBody!!.code!!)
        // These callbacks and the flag are set before the throw, so the app reacts even though
        // this call still fails.
        if (errorBody?.code == "ai_credit") AiCredit.paused = true
        // 401 : code secret de l'application absent ou changé.
        // 404 : la fonction n'est pas déployée (ou l'URL du projet est fausse).
        // ≥ 500 : le projet Supabase a pu être mis en pause après une période d'inactivité.
        val message = errorBody?.error ?: when {
            status == 401 ->
                "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            status == 404 ->
                "Le serveur ne connaît pas cette fonction ($functionName) : elle n'est peut-être pas déployée."
            status >= 500 ->
                "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                    "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($status)."
        }
        throw BackendException(message, errorBody?.code)
    }
    return response.body()
}
