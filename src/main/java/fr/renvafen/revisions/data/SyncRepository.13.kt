package fr.renvafen.revisions.data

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
    suspend fun newVariant(lessonId: String, index: Int): NewVariant {
        val req = VariantRequest(lessonId = lessonId, index = index)
        val cfg = backend.configProvider()
        if (!cfg.isConfigured()) throw BackendException("Le serveur n'est pas configuré.")
        val resp = try {
            // trimEnd keeps a configured trailing slash from producing "//functions".
            backend.client.post(cfg.supabaseUrl.trimEnd('/') + "/functions/v1/generate-variants") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        if (!resp.status.isSuccess()) {
            // The error body may not be JSON, so a failed parse yields null and the status-based
            // message is used instead.
            val eb = runCatching { resp.body<ErrorBodyPublic>() }.getOrNull()
            val c = resp.status.value
            // These side effects run before the throw, so the caller still gets an exception after
            // the state changes.
            if (eb?.code == "bad_family_code") backend.onBadFamilyCode()
            if (eb?.code in INACTIVE_CODES) backend.onFamilyInactive(eb!!.code!!)
            if (eb?.code == "ai_credit") AiCredit.paused = true
            // A server-supplied error text takes priority over the status-code message.
            throw BackendException(
                eb?.error ?: when {
                    c == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    c == 404 -> "Le serveur ne connaît pas cette fonction (generate-variants) : elle n'est peut-être pas déployée."
                    c >= 500 -> "Le serveur ne répond pas ($c). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($c)."
                },
                eb?.code,
            )
        }
        val body = resp.body<VariantResponse>()
        // The refresh starts before the missing-exercise check, so it runs even when that check
        // throws.
        refreshAsync()
        return NewVariant(
            exercise = body.exercise ?: throw BackendException("Le serveur n'a pas renvoyé de question."),
            variant = body.variant ?: 0,
        )
    }
}
