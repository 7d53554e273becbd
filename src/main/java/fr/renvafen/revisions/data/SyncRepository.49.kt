package fr.renvafen.revisions.data

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncRepository(
    private val backend: Backend,
) {
    /**
     * Serializes imports so each one merges against the catalog as left by the previous import,
     * not a stale copy.
     */
    private val mutex = Mutex()

    /**
     * Imports [pkg] into [yearId], sends the merged subjects to the server, then uploads
     * the imported scans. @return the first imported id, or null if none.
     */
    suspend fun importShared(
        pkg: SharedPackage,
        yearId: String,
    ): String? =
        mutex.withLock {
            var subjects = Catalog.getAllSubjects().filter { it.yearId == yearId }
            val importedIds = mutableSetOf<String>()
            val pending = mutableListOf<ImportedPhotos>()
            // Each course merges into the running result, so later courses see subjects created by
            // earlier ones in the same package.
            pkg.getAllCourses().forEach { course ->
                val (merged, ids, photos) = Sharing.merge(subjects, course, emptyList(), yearId)
                subjects = merged
                importedIds += ids
                pending += photos
            }
            val backend = this.backend
            // Only ids produced by this import are flagged, so existing subjects in the year are
            // sent unflagged.
            val request = upsertRequest(subjects) { importedIds.contains(it) }
            val config = backend.configProvider()
            // Checked before any request, so an unconfigured server fails without touching the
            // network.
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            val response =
                try {
                    backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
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
                // An unreadable error body becomes null, so the message falls back to the
                // status-based text.
                val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                // These callbacks and the credit pause run before the throw, so they take effect
                // even though the import is abandoned.
                if (body?.code == "bad_family_code") backend.onBadFamilyCode()
                if (body?.code in INACTIVE_CODES) backend.onFamilyInactive(body!!.code!!)
                if (body?.code == "ai_credit") AiCredit.paused = true
                val message =
                    body?.error ?: when {
                        status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                        status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                        status >= 500 ->
                            "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                                "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                        else -> "Erreur du serveur ($status)."
                    }
                // Throwing here skips the scans and apply, so the local catalog keeps its
                // pre-import state.
                throw BackendException(message, body?.code)
            }
            var state = response.body<RemoteState>()
            // A failed scan upload keeps the last known state.
            for (p in pending) {
                // A failure is swallowed and the loop moves on, so later scans are still tried;
                // error callbacks inside have already fired.
                state =
                    runCatching {
                        val scanBackend = this.backend
                        val scanRequest =
                            ApiRequest(action = "import_scans", unitId = p.unitId, lessonId = p.lessonId, photos = p.photos)
                        val scanConfig = scanBackend.configProvider()
                        if (!scanConfig.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
                        val scanResponse =
                            try {
                                scanBackend.client.post(scanConfig.supabaseUrl.trimEnd('/') + "/functions/v1/" + "api") {
                                    contentType(ContentType.Application.Json)
                                    header("x-app-secret", scanConfig.appSecret)
                                    scanBackend.parentToken?.let { header("x-parent-token", it) }
                                    scanBackend.adminToken?.let { header("x-admin-token", it) }
                                    setBody(scanRequest)
                                }
                            } catch (e: Exception) {
                                throw BackendException(networkErrorMessage(e, scanConfig.supabaseUrl))
                            }
                        if (!scanResponse.status.isSuccess()) {
                            val body = runCatching { scanResponse.body<ErrorBodyPublic>() }.getOrNull()
                            val status = scanResponse.status.value
                            if (body?.code == "bad_family_code") scanBackend.onBadFamilyCode()
                            if (body?.code in INACTIVE_CODES) scanBackend.onFamilyInactive(body!!.code!!)
                            if (body?.code == "ai_credit") AiCredit.paused = true
                            val message =
                                body?.error ?: when {
                                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                                    status >= 500 ->
                                        "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                                            "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                                    else -> "Erreur du serveur ($status)."
                                }
                            throw BackendException(message, body?.code)
                        }
                        scanResponse.body<RemoteState>()
                    }.getOrDefault(state)
            }
            // Applied once, with the state from the last successful call, while still holding the
            // lock.
            apply(state)
            // The set keeps insertion order, so this is the first id produced by the earliest
            // course that yielded any.
            importedIds.firstOrNull()
        }
}
