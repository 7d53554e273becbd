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

    // ---- synchronisation ----
    /**
     * Demande au serveur de compléter les variantes d'une séance, puis rafraîchit.
     * En cas d'erreur, essaie de récupérer le message d'explication fourni par le
     * serveur pour l'afficher à la famille.
     */
    suspend fun generateMoreVariants(lessonId: String) {
        val functionName = "generate-variants"
        val payload = VariantRequest(lessonId = lessonId, small = true)
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$functionName") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // Each optional token is sent only when set.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(payload)
            }
        } catch (e: Exception) {
            // Any transport failure surfaces as BackendException without a server code.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // The error body is parsed leniently so a non-JSON or differently shaped reply still
            // yields the status-based message below.
            val serverError = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            // Code de famille refusé par le serveur.
            if (serverError?.code == "bad_family_code") backend.onBadFamilyCode()
            // Famille en pause ou supprimée.
            if (serverError?.code in INACTIVE_CODES) backend.onFamilyInactive(serverError!!.code!!)
            // Crédit IA épuisé.
            if (serverError?.code == "ai_credit") AiCredit.paused = true
            // A server-supplied message always wins over the status-based fallbacks.
            val message = serverError?.error ?: when {
                response.status.value == 401 ->
                    "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                response.status.value == 404 ->
                    "Le serveur ne connaît pas cette fonction ($functionName) : " +
                        "elle n'est peut-être pas déployée."
                response.status.value >= 500 ->
                    "Le serveur ne répond pas (${response.status.value}). S'il est resté inactif " +
                        "plus d'une semaine, un parent doit le réactiver sur supabase.com " +
                        "(bouton « Restore project »)."
                else -> "Erreur du serveur (${response.status.value})."
            }
            throw BackendException(message, serverError?.code)
        }
        // The success body is decoded before refreshing, so an unexpected reply throws here and
        // refresh() is skipped.
        response.body<OkResponse>()
        refresh()
    }

}
