package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SyncRepository(private val backend: Backend) {
    /**
     * Demande au serveur d'étiqueter les exercices d'un cours, puis rafraîchit les données.
     */
    suspend fun tagExercises(lessonId: String) {
        call<SpeechRequest, OkResponse>("tag-exercises", SpeechRequest(lessonId))
        // Runs only when the call succeeded, since call throws on any failure.
        refresh()
    }

    /**
     * Reified types let body<Res>() deserialize the declared response type.
     */
    private suspend inline fun <reified Req : Any, reified Res : Any> call(functionName: String, body: Req): Res {
        val config = backend.configProvider()
        if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val response = try {
            backend.client.post {
                url("${config.supabaseUrl.trimEnd('/')}/functions/v1/$functionName")
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(body)
            }
        } catch (e: Exception) {
            // Transport failures are rethrown as BackendException, so callers handle a single
            // exception type.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // A non-JSON or unparsable error body becomes null, so the message falls back to the
            // status-based text.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val code = err?.code
            if (code == "bad_family_code") backend.onBadFamilyCode()
            if (code != null && code in INACTIVE_CODES) backend.onFamilyInactive(code)
            if (code == "ai_credit") AiCredit.paused = true
            throw BackendException(
                err?.error ?: when (val status = response.status.value) {
                    401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    404 -> "Le serveur ne connaît pas cette fonction ($functionName) : elle n'est peut-être pas déployée."
                    in 500..Int.MAX_VALUE -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                },
                err?.code,
            )
        }
        return response.body<Res>()
    }
}
