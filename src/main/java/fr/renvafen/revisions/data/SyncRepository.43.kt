package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SyncRepository(
    private val backend: Backend,
) {
    /** Demande au serveur un nouveau code famille (POST /api) et le renvoie. */
    suspend fun changeFamilyCode(): String {
        val function = "api"
        val cfg = backend.configProvider()
        if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

        // Tout échec de la requête (DNS, hôte injoignable, TLS...) est ramené ici à un
        // BackendException au message clair.
        val response = try {
            backend.client.post(cfg.supabaseUrl.trimEnd('/') + "/functions/v1/$function") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                // Each token header is sent only when that token is set.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(ApiRequest(action = "change_family_code"))
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }

        if (!response.status.isSuccess()) {
            // Parsing the error body can fail, for example on an HTML or empty body. err is then
            // null, and the message falls back to one based on the status code.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These hooks run before the exception is thrown, so the backend reacts to the
            // server's code even if the caller ignores the error.
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            // Message lisible même si le back renvoie du HTML ou un corps inattendu.
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                    "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
        // A success status without familyCode is still a failure.
        return response.body<AuthResponse>().familyCode
            ?: throw BackendException("Le serveur n'a pas renvoyé de code.")
    }

}
