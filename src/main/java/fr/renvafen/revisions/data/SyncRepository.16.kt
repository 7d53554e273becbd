package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncRepository(private val backend: Backend) {

    /** Empêche les synchronisations simultanées. */
    private val mutex = Mutex()

    @Throws(BackendException::class)
    suspend fun refresh() {
        // Envoie une requête à la fonction serveur « api » et renvoie l'état distant.
        suspend fun callApi(request: ApiRequest): RemoteState {
            val config = backend.configProvider()
            if (!config.isConfigured()) {
                throw BackendException("Le serveur n'est pas configuré.")
            }

            val response = try {
                backend.client.prepareRequest {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd(*charArrayOf()) + "/functions/v1/api")
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }.execute()
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }

            if (!response.status.isSuccess()) {
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                val code = err?.code
                if (code == "bad_family_code") backend.onBadFamilyCode()
                if (code in INACTIVE_CODES) backend.onFamilyInactive(code!!)
                // Crédit IA épuisé : la génération IA est mise en pause.
                if (code == "ai_credit") AiCredit.setPaused(true)
                throw BackendException(
                    err?.error ?: when {
                        status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                        status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                        status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                        else -> "Erreur du serveur ($status)."
                    },
                    code,
                )
            }

            return response.body<RemoteState>()
        }

        mutex.withLock {
            setStatus(SyncStatus.Syncing)
            try {
                var state = callApi(ApiRequest(op = "pull"))

                // Serveur vide : on y envoie le contenu local.
                val local = Catalog.localUserContent()
                if (state.subjects.isEmpty() && local.isNotEmpty()) {
                    state = callApi(upsertRequest(local))
                }

                // Aucun membre parent : on en crée un par défaut.
                if (state.members.none { !it.isChild }) {
                    state = callApi(
                        ApiRequest(
                            op = "upsert_member",
                            member = Member("parent-1", "parent", "Parent 1", "", 0),
                        )
                    )
                }

                apply(state)
                setStatus(SyncStatus.Synced)
            } catch (e: Exception) {
                setStatus(SyncStatus.Offline)
                throw e
            }
        }
    }

}
