package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SyncRepository(val backend: Backend, private val scope: CoroutineScope) {

    // ── Écriture directe ──────────────────────

    /**
     * Marque un exercice comme terminé **directement** sur le serveur, avec le
     * score.
     *
     * Optimiste : l'exercice est aussitôt marqué terminé localement, puis le
     * serveur est prévenu en arrière-plan. Les erreurs de l'appel sont ignorées.
     */
    fun completeAssignmentAsync(id: String, correct: Int, total: Int, nowMillis: Long) {
        // The local update runs first and regardless of the network outcome. An unknown id leaves
        // the list unchanged.
        Catalog.replaceAssignments(
            Catalog.assignments.map {
                if (it.id == id) it.copy(completedAt = nowMillis, correct = correct, total = total) else it
            },
        )
        scope.launch {
            // Every failure in this block, including the BackendException thrown below, is
            // swallowed, and the local completion set above is never rolled back.
            runCatching {
                val request = ApiRequest(
                    action = "complete_assignment",
                    assignmentId = id,
                    correct = correct,
                    total = total,
                )
                val path = "api"
                val config: AppConfig = backend.configProvider()
                if (!config.isConfigured) {
                    throw BackendException("Le serveur n'est pas configuré.")
                }
                val response: HttpResponse = try {
                    // trimEnd('/') stops a configured URL ending in '/' from producing
                    // "//functions/v1/api".
                    backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$path") {
                        contentType(ContentType.Application.Json)
                        header("x-app-secret", config.appSecret)
                        backend.parentToken?.let { header("x-parent-token", it) }
                        backend.adminToken?.let { header("x-admin-token", it) }
                        setBody(request)
                    }
                } catch (e: Exception) {
                    throw BackendException(networkErrorMessage(e, config.supabaseUrl))
                }
                if (!response.status.isSuccess()) {
                    // Le corps d'erreur est facultatif : s'il ne se lit pas, on se rabat sur le code HTTP.
                    val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                    val status = response.status.value
                    // These callbacks fire before the throw, so they take effect even though the
                    // exception is then discarded.
                    if (errorBody?.code == "bad_family_code") {
                        backend.onBadFamilyCode()
                    }
                    // The !! calls hold only while INACTIVE_CODES contains no null, since a
                    // missing body gives a null code.
                    if (errorBody?.code in INACTIVE_CODES) {
                        backend.onFamilyInactive(errorBody!!.code!!)
                    }
                    if (errorBody?.code == "ai_credit") {
                        AiCredit.paused = true
                    }
                    // A server-supplied message always wins over the status-based fallback text.
                    val message = errorBody?.error ?: when {
                        status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                        status == 404 -> "Le serveur ne connaît pas cette fonction ($path) : elle n'est peut-être pas déployée."
                        status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                        else -> "Erreur du serveur ($status)."
                    }
                    throw BackendException(message, errorBody?.code)
                }
                // A success response that fails to decode as OkResponse is also swallowed.
                response.body<OkResponse>()
            }
        }
    }
}
