package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SyncRepository(
    private val backend: Backend,
    private val family: Family,
    /** Rappelé après l'application d'un état serveur. */
    private val onChanged: () -> Unit,
    private val scope: CoroutineScope,
) {
    /** Pousse la progression de l'enfant en tâche de fond ; les erreurs sont ignorées. */
    fun pushProgressAsync(childId: String = family.currentChildId) {
        // Runs detached: the caller gets no result, and runCatching keeps a failure from reaching
        // the scope.
        scope.launch { runCatching { pushProgress(childId) } }
    }

    @Throws(BackendException::class)
    private suspend fun pushProgress(childId: String) {
        val body = ApiRequest(action = "progress", childId = childId, data = family.repo(childId).progress)
        val cfg = backend.configProvider()
        // Checked before any request is built.
        if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

        val response = try {
            backend.client.post("${cfg.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(body)
            }
        } catch (e: Exception) {
            // Network failures become BackendException, so callers handle a single exception type.
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // Le serveur renvoie un JSON { error, code? } : s'il est illisible, on se rabat sur le statut.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (errorBody?.code == "bad_family_code") backend.onBadFamilyCode()

            // The !! calls are only reached when code matched one of INACTIVE_CODES.
            if (errorBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errorBody!!.code!!)

            if (errorBody?.code == "ai_credit"){
                AiCredit.paused = true // stopper les appels IA
            }

            throw BackendException(
                errorBody?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                },
                errorBody?.code,
            )
        }
        // The body is still decoded, so a success reply that isn't an OkResponse throws.
        response.body<OkResponse>()
    }

    /**
     * Applique un état serveur en local :
     * - le catalogue (matières, séries, sujets, années) est remplacé tel quel ;
     * - les rattachements matière→enfant remplacent ceux en local ;
     * - la progression est **fusionnée** (pas écrasée), puis re-poussée si la fusion l'a modifiée.
     */
    private suspend fun apply(state: RemoteState) {
        Catalog.replaceAll(state.subjects, state.scans, state.exams, state.years)
        Catalog.replaceAssignments(state.assignments)
        Catalog.replaceFamilySettings(state.appSettings)
        // Partages de la famille.
        Catalog.shares = state.shares
        // Composition de la famille : remplacée seulement si le serveur en renvoie.
        if (state.members.isNotEmpty()) family.replaceMembers(state.members)
        // Fusion par enfant : la progression serveur de chaque enfant est fusionnée dans son propre
        // dépôt. Si la fusion modifie l'existant, on la re-pousse pour CET enfant.
        childIds().forEach { id ->
            val remote = state.progress.firstOrNull { it.childId == id }?.data
            // merge returns true when it changed local data. A failed re-push is ignored so the
            // remaining children are still merged and onChanged still runs.
            if (family.repo(id).merge(remote)) runCatching { pushProgress(id) }
        }
        // Called once, after every child is merged, even if some re-pushes failed.
        onChanged()
    }
}
