package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SyncRepository(private val backend: Backend, private val scope: CoroutineScope) {

    fun flagExerciseAsync(lessonId: String, index: Int, note: String) {
        // Fire-and-forget: any failure from setFlagged is swallowed, so the caller never learns
        // whether the flag was saved.
        scope.launch { runCatching { setFlagged(lessonId, index, true, note) } }
    }

    /** Remplace un exercice par une nouvelle variante via l'Edge Function generate-variants. */
    suspend fun replaceExercise(lessonId: String, index: Int) {
        val request = VariantRequest(lessonId, exerciseIndex = index)
        val config = backend.configProvider() as AppConfig
        // Checked before building any request, so an unconfigured app makes no network call.
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response: HttpResponse = try {
            backend.client.post {
                method = HttpMethod.Post
                url(config.supabaseUrl.trimEnd('/') + "/functions/v1/generate-variants")
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            // Any exception from the request becomes a BackendException with a readable message.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message selon le statut.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // The code checks run independently, not as else-if, and each side effect fires before
            // the throw below.
            if (errorBody?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (errorBody?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(errorBody!!.code!!)
            }
            if (errorBody?.code == "ai_credit") {
                AiCredit.paused = true
            }
            val message = errorBody?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (generate-variants) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, errorBody?.code)
        }
        // Decoding the success body must succeed before refresh runs.
        response.body<OkResponse>()
        refresh()
    }
}
