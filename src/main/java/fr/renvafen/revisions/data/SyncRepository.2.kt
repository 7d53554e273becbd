package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.variantRounds
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SyncRepository(private val backend: Backend, private val family: Family) {

    // Lessons for which variants were already requested by this repository.
    private val variantRequests = mutableSetOf<String>()

    /**
     * Si un enfant a déjà fait une leçon, demande au serveur de générer des variantes
     * pour la renouveler (une seule demande par leçon pour ce dépôt).
     */
    private suspend fun requestVariantsIfNeeded() {
        // Only the first matching lesson in catalog order is handled, so each call sends at most
        // one request.
        val target = Catalog.allSubjects.flatMap { s ->
            s.units.flatMap { u -> u.themes.flatMap { t -> t.lessons } }
        }.firstOrNull { lesson ->
            lesson.id !in variantRequests &&
                lesson.exercises.isNotEmpty() &&
                variantRounds(lesson) < 2 &&
                childIds().any { cid ->
                    family.repo(cid).isCompleted(lesson.id)
                }
        } ?: return
        // The id is recorded before the request, so a lesson whose request fails or throws is not
        // asked for again by this repository.
        variantRequests += target.id

        val fn = "generate-variants"
        val request = VariantRequest(target.id)
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configur\u00e9.")
        }
        val response: HttpResponse = try {
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + fn) {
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
            // The error body is optional; an unreadable one is treated as missing.
            val ebp = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // These callbacks run before the exception below, so the caller still receives the
            // error.
            if (ebp?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (ebp?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(ebp!!.code!!)
            }
            if (ebp?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // The server's own message wins. The status text is used only when the body has none.
            val error = ebp?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (" + fn +
                    ") : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas (" + status +
                    "). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur (" + status + ")."
            }
            throw BackendException(error, ebp?.code)
        }
        // The reply is decoded but not kept. A body that cannot be decoded throws before refresh
        // runs.
        response.body<OkResponse>()

        refresh()
    }

}
