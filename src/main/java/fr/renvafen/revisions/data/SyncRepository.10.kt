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
    /** Demande au serveur de créer des exercices pour les fiches données,
     *  puis resynchronise. */
    suspend fun addExercisesForCards(
        lessonId: String,
        cards: List<Int>,
        count: Int,
    ) {
        val b = backend
        val req = VariantRequest(
            lessonId,
            cards = cards,
            count = count,
        )
        val config = b.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val function = "generate-variants"
        // Toute erreur réseau devient un message lisible pour l'utilisateur.
        val response = try {
            b.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                // Token headers are sent only when a token is set.
                b.parentToken?.let { header("x-parent-token", it) }
                b.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // Le corps d'erreur est facultatif : s'il est illisible, on se rabat sur le statut HTTP.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            if (err?.code == "bad_family_code") b.onBadFamilyCode()
            // The `!!` holds only while INACTIVE_CODES contains no null, because a missing body
            // yields a null code.
            if (err?.code in INACTIVE_CODES) b.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            // A server-supplied message takes precedence over the status-based text.
            val msg = err?.error ?: when (val code = response.status.value) {
                401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                else -> if (code >= 500) {
                    "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                } else "Erreur du serveur ($code)."
            }
            // The error code is kept so callers can tell the causes apart.
            throw BackendException(msg, err?.code)
        }
        // The success body is decoded before the refresh, so a malformed reply throws and the
        // refresh is skipped.
        response.body<OkResponse>()
        // On resynchronise pour que les nouveaux exercices rejoignent le pool local.
        refresh()
    }
}
