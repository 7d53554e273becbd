package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.TheoryCard
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SyncRepository internal constructor(
    private val backend: Backend,
) {
    private suspend inline fun <reified Resp : Any> call(name: String, request: Any): Resp {
        val cfg = backend.configProvider()
        if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val response = try {
            backend.client.post("${cfg.supabaseUrl.trimEnd('/')}/functions/v1/$name") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                // Optional tokens are sent only when set.
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // The error body may be missing or not JSON; a failed parse gives null and the message
            // then falls back to the HTTP status.
            val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // Code famille inconnu : on prévient l'appelant.
            if (body?.code == "bad_family_code") backend.onBadFamilyCode()
            // Famille inactive : on transmet le code reçu.
            if (body?.code in INACTIVE_CODES) backend.onFamilyInactive(body!!.code!!)
            // Crédit IA épuisé → mise en pause.
            if (body?.code == "ai_credit") AiCredit.paused = true
            // The server's own error text takes priority over the status-based message.
            val message = body?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($name) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, body?.code)
        }
        return response.body()
    }

    suspend fun prepareSpeech(lessonId: String): List<TheoryCard> {
        val out = call<SpeechResponse>("prepare-speech", SpeechRequest(lessonId = lessonId))
        // rafraîchit les données en arrière-plan
        refreshAsync()
        return out.theory
    }
}
