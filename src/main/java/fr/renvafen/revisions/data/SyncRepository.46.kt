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
    /**
     * Appelle la fonction Supabase `api` pour révoquer un appareil. Les erreurs
     * réseau et HTTP sont remontées sous forme de [BackendException].
     */
    suspend fun revokeDevice(deviceToken: String) {
        val function = "api"
        val req = ApiRequest("revoke_device", deviceToken = deviceToken)
        val config = backend.configProvider()
        if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val response = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$function") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // Each token header is sent only while that token is set, so calls made after
                // lockParent carry only the app secret.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // Corps d'erreur facultatif : s'il est illisible, le message dépend du statut HTTP.
            val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            response.status.value.let { code ->
                if (body?.code == "bad_family_code") backend.onBadFamilyCode()
                // The double-bang relies on INACTIVE_CODES holding no null.
                if (body?.code in INACTIVE_CODES) backend.onFamilyInactive(body!!.code!!)
                if (body?.code == "ai_credit") AiCredit.paused = true
                throw BackendException(
                    message = body?.error ?: when (code) {
                        401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                        404 -> "Le serveur ne connaît pas cette fonction (${function}) : elle n'est peut-être pas déployée."
                        else -> if (code >= 500) "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)." else "Erreur du serveur ($code)."
                    },
                    code = body?.code,
                )
            }
        }
        // This decode sits outside the try, so its errors reach the caller without being wrapped.
        response.body<OkResponse>()
    }

    fun lockParent() {
        backend.parentToken = null
        backend.adminToken = null
    }

}
