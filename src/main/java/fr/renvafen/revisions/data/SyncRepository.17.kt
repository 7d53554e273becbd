package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.TheoryCard
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of the SyncRepository class. It holds the lesson-extension
// path, which syncs a lesson's theory and exercises, and optionally a scan link,
// with the backend and then applies the returned remote state.
//
// Members declared elsewhere in the class and used here:
//   private suspend fun apply(state: RemoteState)
class SyncRepository(
    private val backend: Backend,
) {
    private val mutex = Mutex()

    /** Ajoute un cours (fiche + exercices) à une leçon. Retourne l'id du thème de la leçon, pour
     *  naviguer dessus. Passe par le chemin normal upsert puis, si [scanId] est fourni, lie la
     *  scan au cours via link_scan. */
    suspend fun extendLesson(
        lessonId: String, theory: List<TheoryCard>, exercises: List<Exercise>, scanId: String?,
    ): String = mutex.withLock {
        val n = Catalog.lesson(lessonId)
        var last: RemoteState? = null
        if (theory.isNotEmpty() || exercises.isNotEmpty()) {
            val base = Placement(
                n.subject.id, "", "", "",
                unitId = n.unit.id, unitNumber = 0, unitLabel = "",
                themeId = n.theme.id, themeTitle = "", themeIcon = "",
                lessonId = lessonId, lessonTitle = n.lesson.title,
            )
            val merged = Catalog.withLesson(base, n.lesson.skill, theory, exercises)
            val request = upsertRequest(merged.tree) { it == n.theme.id }
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response = try {
                backend.client.post {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd(*charArrayOf()) + "/functions/v1/api")
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            last = if (response.status.isSuccess()) {
                response.body<RemoteState?>()
            } else {
                // The error body is optional: an unreadable one falls back to a status message.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val value = response.status.value
                if (err?.code == "bad_family_code") backend.onBadFamilyCode()
                if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
                if (err?.code == "ai_credit") AiCredit.paused = true
                val message = err?.error ?: when {
                    value == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    value == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    value >= 500 -> "Le serveur ne répond pas ($value). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($value)."
                }
                throw BackendException(message, err?.code)
            }
        }
        if (scanId != null) {
            val request = ApiRequest(
                action = "link_scan", scanId = scanId, unitId = n.unit.id, lessonId = lessonId,
            )
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response = try {
                backend.client.post {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd(*charArrayOf()) + "/functions/v1/api")
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            last = if (response.status.isSuccess()) {
                response.body<RemoteState?>()
            } else {
                // The error body is optional: an unreadable one falls back to a status message.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val value = response.status.value
                if (err?.code == "bad_family_code") backend.onBadFamilyCode()
                if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
                if (err?.code == "ai_credit") AiCredit.paused = true
                val message = err?.error ?: when {
                    value == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    value == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    value >= 500 -> "Le serveur ne répond pas ($value). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($value)."
                }
                throw BackendException(message, err?.code)
            }
        }
        last?.let { apply(it) }
        n.theme.id
    }
}
