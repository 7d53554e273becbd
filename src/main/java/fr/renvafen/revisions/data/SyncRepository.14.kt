package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncRepository(
    val backend: Backend,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()

    // ── Backend ────────────────────────────────────────────────────────────
    // Tout ce qui parle au serveur : appels HTTP, gestion des codes, erreurs.

    fun removeVariantAsync(lessonId: String, index: Int, variant: Int, note: String?) {
        // Returns at once; the request runs later in the supplied scope.
        scope.launch {
            runCatching {
                // The mutex lets only one request from this repository run at a time, so a second
                // call waits until the first has finished or failed.
                mutex.withLock {
                    val backend = backend
                    val request = ApiRequest(
                        "remove_variant",
                        lessonId = lessonId,
                        index = index,
                        variant = variant,
                        note = note,
                    )
                    val config: AppConfig = backend.configProvider()
                    // This check runs before any network call is made.
                    if (!config.isConfigured) {
                        throw BackendException("Le serveur n'est pas configuré.")
                    }
                    // Any exception while sending is rethrown as BackendException. A non-2xx
                    // status still returns a response and is handled below.
                    val response: HttpResponse = try {
                        val client = backend.client
                        // Trimming the slash avoids "//functions" when the configured URL ends
                        // with one.
                        val url = config.supabaseUrl.trimEnd('/') + "/functions/v1/api"
                        val builder = HttpRequestBuilder()
                        builder.method = HttpMethod.Post
                        builder.url(url)
                        builder.contentType(ContentType.Application.Json)
                        builder.header("x-app-secret", config.appSecret)
                        // Each token header is sent only when its token is non-null.
                        backend.parentToken?.let { builder.header("x-parent-token", it) }
                        backend.adminToken?.let { builder.header("x-admin-token", it) }
                        builder.setBody(request)
                        HttpStatement(builder, client).execute()
                    } catch (e: Exception) {
                        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
                    }
                    if (response.status.isSuccess()) {
                        val block = response.body<CoroutineScope.() -> Unit>()
                        block(this@launch)
                    } else {
                        // An error body that fails to parse becomes null, so the message falls
                        // back to the status-based texts below.
                        val eb = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                        val httpStatus = response.status.value
                        // Code machine connu : déclenchement des callbacks dédiés.
                        if (eb?.code == "bad_family_code") backend.onBadFamilyCode()
                        if (eb?.code in INACTIVE_CODES) backend.onFamilyInactive(eb!!.code!!)
                        if (eb?.code == "ai_credit") AiCredit.paused = true
                        // Text sent by the server takes priority over these generic status
                        // messages.
                        val message = eb?.error ?: when {
                            httpStatus == 401 ->
                                "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                            httpStatus == 404 ->
                                "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                            httpStatus >= 500 ->
                                "Le serveur ne répond pas ($httpStatus). S'il est resté inactif plus d'une semaine, " +
                                    "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                            else -> "Erreur du serveur ($httpStatus)."
                        }
                        throw BackendException(message, eb?.code)
                    }
                }
            }
        }
    }
}
