/*
 * Keeps the local catalogue, the family and each child's progress in step with a server reached
 * through HTTP functions, and sends family edits there. Each operation reads the configuration
 * from backend and posts JSON with the app secret and any parent or admin token as headers. It
 * then either applies the returned RemoteState through apply, or throws a BackendException whose
 * message comes from the server's error body or from the HTTP status. Many edits, and refresh, run
 * under one Mutex, so their replies are never applied at the same time. The Async methods launch
 * on a main-thread scope and swallow failures. status is a Compose state that only refresh moves,
 * through Syncing to Synced or Offline.
 */
package fr.renvafen.revisions.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.variantRounds
import fr.renvafen.revisions.platform.AppConfig
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Chef d'orchestre de la synchro.
 */
class SyncRepository(
    val backend: Backend,
    private val family: Family,
    /** Rappelé après l'application d'un état serveur. */
    private val onChanged: () -> Unit = {}
) {
    // Scope for the fire-and-forget methods: refreshAsync, flagExerciseAsync, removeVariantAsync,
    // completeAssignmentAsync and pushProgressAsync. MainScope uses the main dispatcher and a
    // SupervisorJob, so one failed launch does not cancel the others. Nothing in this class
    // cancels the scope.
    private val scope = MainScope()
    // Guards the request-and-apply sequence of most edits and of refresh, so two replies are never
    // applied at the same time. A kotlinx Mutex is not reentrant: a method that holds it and then
    // calls saveYear, deleteYear or any other locking method would suspend forever. That is why
    // composite methods such as assignClass and setTwin run unlocked and let each step take the
    // lock on its own.
    private val mutex = Mutex()

    // Compose state read by the UI. It starts at Idle and changes only in refresh, through
    // setStatus: Syncing on entry, then Synced or Offline. Edits that apply a returned state leave
    // it untouched.
    var status: SyncStatus by mutableStateOf<SyncStatus>(SyncStatus.Idle)
        private set

    // Call form of the status setter, used by refresh(); the JVM name keeps it apart from the
    // property's own setter.
    @JvmName("updateStatus")
    private fun setStatus(value: SyncStatus) {
        status = value
    }

    // Lessons for which variants were already requested by this repository.
    private val variantRequests = mutableSetOf<String>()

    /** Rafraîchissement en arrière-plan (non bloquant). */
    fun refreshAsync() {
        // Launches on the main scope and returns at once. refresh runs first, so the completion
        // check below sees the pulled progress. Each step has its own runCatching, so an offline
        // or unconfigured refresh still lets the variant request try, and neither failure reaches
        // the caller.
        scope.launch {
            runCatching { refresh() }
            runCatching { requestVariantsIfNeeded() }
        }
    }

    /** Ids enfant pour le sync : tous les enfants, ou à défaut l'enfant courant. */
    private fun childIds(): List<String> {
        // Ids of all children in the family, in family order.
        val all = family.children.map { it.id }
        // Example: children a and b give [a, b]; a family with no children gives [currentChildId].
        // So apply always merges, and requestVariantsIfNeeded always checks, at least one progress
        // store.
        return all.ifEmpty { listOf(family.currentChildId) }
    }

    /**
     * Si un enfant a déjà fait une leçon, demande au serveur de générer des variantes
     * pour la renouveler (une seule demande par leçon pour ce dépôt).
     */
    private suspend fun requestVariantsIfNeeded() {
        // Scans lessons subject by subject, unit by unit and theme by theme, and keeps the first
        // that qualifies. A lesson qualifies when it has not been requested yet, has at least one
        // exercise, has fewer than AUTO_VARIANT_ROUNDS variant rounds and is completed by at least
        // one child. When no lesson qualifies, the method returns without any network call. Only
        // one lesson is handled per call, so each refreshAsync moves at most one lesson forward.
        val target = Catalog.allSubjects.flatMap { s ->
            s.units.flatMap { u -> u.themes.flatMap { t -> t.lessons } }
        }.firstOrNull { lesson ->
            lesson.id !in variantRequests &&
                lesson.exercises.isNotEmpty() &&
                lesson.variantRounds() < AUTO_VARIANT_ROUNDS &&
                childIds().any { cid ->
                    family.repo(cid).isCompleted(lesson.id)
                }
        } ?: return
        // The id is recorded before the request is sent. A lesson whose request fails (offline,
        // quota, server error) is therefore not asked again while this repository lives. The set
        // is kept in memory only and starts empty on each new instance.
        variantRequests += target.id

        val fn = "generate-variants"
        val request = VariantRequest(target.id)
        // The configuration is read on every call, so a changed server address or secret is used
        // by the next request. An unconfigured app throws here before touching the network.
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configur\u00e9.")
        }
        val response: HttpResponse = try {
            // trimEnd removes any trailing slashes from the base address, so a base written with
            // or without a final '/' yields the same /functions/v1/generate-variants path.
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + fn) {
                contentType(ContentType.Application.Json)
                // The app secret header is always set. The parent and admin token headers are
                // added only when the backend currently holds a token, so a locked device calls
                // with the secret alone.
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            // Only exceptions thrown while sending or receiving become a network message. An HTTP
            // error status is a normal response and is handled in the block below.
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }

        // Error path used by every server call in this class: decode the optional error body, fire
        // the callbacks tied to its code, then throw a BackendException with the server's text or
        // a text chosen from the status.
        if (!response.status.isSuccess()) {
            // The error body is optional; an unreadable one is treated as missing.
            val ebp = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // bad_family_code notifies the backend through its callback. The exception is still
            // thrown afterwards, so the caller sees the failure too.
            if (ebp?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            // A code listed in INACTIVE_CODES is passed on unchanged, so the callback can tell the
            // inactive states apart.
            if (ebp?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(ebp!!.code!!)
            }
            // ai_credit sets the shared AiCredit.paused flag; no method in this class clears it.
            if (ebp?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // The server's error text wins; otherwise the status picks the text. Example: a 404
            // with an empty body names generate-variants as not deployed; a 502 with an HTML page
            // gives 'Le serveur ne répond pas (502)…'; a 409 without a body gives 'Erreur du
            // serveur (409).'.
            val error = ebp?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (" + fn +
                    ") : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas (" + status +
                    "). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur (" + status + ")."
            }
            // The server code travels with the exception, so callers can react to codes such as
            // ai_credit without parsing the message.
            throw BackendException(error, ebp?.code)
        }
        // The reply is decoded as OkResponse and then dropped. A body that does not decode throws
        // out of this method before refresh runs.
        response.body<OkResponse>()

        // The generated variants reach the catalogue through this pull. refresh takes the mutex,
        // which this method does not hold, so the two cannot deadlock.
        refresh()
    }

    // Posts merge_subject to the api function with the subject to remove and the subject to keep,
    // then applies the state the server returns. The whole exchange runs under the mutex, so a
    // refresh cannot apply its pull in the middle of it.
    suspend fun mergeSubject(subjectId: String, intoId: String) {
        mutex.withLock {
            val request = ApiRequest(action = "merge_subject", id = subjectId, intoId = intoId)
            val config = backend.configProvider()
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

            // Capture réseau isolée : les erreurs de réseau sont catchées ici
            val response = try {
                backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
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
                // runCatching turns a decoding failure into null, so an HTML error page or an
                // empty body falls back to the status text.
                val errBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (errBody?.code == "bad_family_code") backend.onBadFamilyCode.invoke()
                if (errBody?.code in INACTIVE_CODES) backend.onFamilyInactive.invoke(errBody!!.code!!)
                if (errBody?.code == "ai_credit") AiCredit.paused = true
                val message = errBody?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, code = errBody?.code)
            }

            // The reply is the full server state after the merge, so applying it replaces the
            // catalogue without a separate pull.
            apply(response.body<RemoteState>())
        }
    }

    // Moves the subject to the given year, or merges it into a same-named subject already there.
    suspend fun moveOrMergeSubject(subjectId: String, yearId: String) {
        // An unknown subject id returns without any request.
        val s = Catalog.allSubjects.firstOrNull { it.id == subjectId } ?: return
        // Match rule: another subject, already in the target year, with the same name ignoring
        // case. Example: moving 'Maths' into a year that holds 'maths' merges into that subject
        // instead of creating a second one.
        val existing = Catalog.allSubjects.firstOrNull {
            it.id != subjectId && it.yearId == yearId && it.name.equals(s.name, ignoreCase = true)
        }
        // Both branches take the mutex themselves and this method does not, so it must not be
        // called from inside a locked block.
        if (existing != null) mergeSubject(subjectId, existing.id)
        else setSubjectYear(subjectId, yearId)
    }

    /**
     * Demande au serveur de rétablir la variante enregistrée à [logIndex] pour la leçon
     * [lessonId], puis applique l'état renvoyé.
     */
    @Throws(BackendException::class)
    suspend fun restoreVariant(lessonId: String, logIndex: Int) {
        // Posts restore_variant to the api function, with logIndex sent as the index field, and
        // applies the returned state under the mutex.
        mutex.withLock {
            val function = "api"
            val request = ApiRequest(action = "restore_variant", lessonId = lessonId, index = logIndex)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

            val response: HttpResponse = try {
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }

            // return@withLock ends the locked block right after the apply, so the error handling
            // below runs only for non-success statuses.
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return@withLock
            }

            // Réponse en erreur : le corps peut contenir un code et un message lisibles.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                    "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            // The code comes from the error body, so it is null whenever that body was missing or
            // unreadable.
            throw BackendException(message, err?.code)
        }
    }

    /** Efface le journal des signalements d'une leçon, puis applique l'état renvoyé par le serveur. */
    suspend fun clearFlagLog(lessonId: String) {
        // Posts clear_flag_log for the lesson and applies the state the server returns, all under
        // the mutex.
        mutex.withLock {
            val request = ApiRequest(action = "clear_flag_log", lessonId = lessonId)
            val cfg = backend.configProvider()
            if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            // Seules les erreurs d'envoi deviennent un message réseau ; la lecture de la réponse n'est pas concernée.
            val response = try {
                backend.client.post(cfg.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", cfg.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                // body() takes RemoteState as its type from the parameter of apply.
                apply(response.body())
            } else {
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (err?.code == "bad_family_code") backend.onBadFamilyCode()
                if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
                if (err?.code == "ai_credit") AiCredit.paused = true
                val message = err?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
        }
    }

    // Posts remove_exercise with the lesson, the exercise index and the removed flag exactly as
    // given, then applies the returned state. The expression body returns the result of withLock,
    // declared as Unit.
    suspend fun setRemoved(lessonId: String, index: Int, removed: Boolean): Unit = mutex.withLock {
        val req = ApiRequest(action = "remove_exercise", lessonId = lessonId, index = index, removed = removed)
        val cfg = backend.configProvider()
        if (!cfg.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val resp = try {
            backend.client.post("${cfg.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                // Jeton parental, envoyé seulement s'il est connu.
                backend.parentToken?.let { header("x-parent-token", it) }
                // Jeton admin, envoyé seulement s'il est connu.
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        // Success applies the returned state; every other status falls through to the shared error
        // path.
        if (resp.status.isSuccess()) {
            apply(resp.body<RemoteState>())
        } else {
            val err = runCatching { resp.body<ErrorBodyPublic>() }.getOrNull()
            val status = resp.status.value
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            // Message du serveur s'il y en a un, sinon un message selon le statut HTTP.
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
    }

    /**
     * Signale ou retire un problème sur un exercice. Appelle la function « api » sur Supabase,
     * sous le mutex, puis applique l'état renvoyé par le serveur.
     */
    suspend fun setFlagged(lessonId: String, index: Int, flagged: Boolean, note: String? = null) {
        // Posts flag_exercise with the flag and the optional note for the exercise at index, then
        // applies the returned state under the mutex.
        mutex.withLock {
            val req = ApiRequest(action = "flag_exercise", lessonId = lessonId, index = index, flagged = flagged, note = note)
            val cfg = backend.configProvider()
            if (!cfg.isConfigured()) throw BackendException("Le serveur n'est pas configuré.")

            val url = cfg.supabaseUrl.trimEnd('/') + "/functions/v1/api"
            val response: HttpResponse = try {
                backend.client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", cfg.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(req)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
            }

            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                // This return leaves setFlagged itself, because withLock is inline. The lock is
                // still released, since withLock unlocks in a finally block.
                return
            }

            val errBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            if (errBody?.code == "bad_family_code") backend.onBadFamilyCode()
            if (errBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errBody!!.code!!)
            if (errBody?.code == "ai_credit") AiCredit.paused = true
            // Same choice of text as elsewhere, written as a when on the status value. 401 and 404
            // are matched exactly; the else branch separates 500 and above from the rest.
            val message = errBody?.error ?: when (response.status.value) {
                401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                else -> if (response.status.value >= 500)
                    "Le serveur ne répond pas (${response.status.value}). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else "Erreur du serveur (${response.status.value})."
            }
            throw BackendException(message, errBody?.code)
        }
    }

    // Flags the exercise in the background with a note. Failures are swallowed, including a
    // BackendException when the server is not configured, so the caller gets no signal. The
    // callbacks for bad family code, inactive family and ai_credit still fire before the exception
    // is dropped.
    fun flagExerciseAsync(lessonId: String, index: Int, note: String) {
        scope.launch { runCatching { setFlagged(lessonId, index, true, note) } }
    }

    /** Remplace un exercice par une nouvelle variante via l'Edge Function generate-variants. */
    suspend fun replaceExercise(lessonId: String, index: Int) {
        // replaceIndex tells generate-variants which exercise of the lesson to replace. This
        // method runs without the mutex; only the final refresh takes it.
        val request = VariantRequest(lessonId, replaceIndex = index)
        val config = backend.configProvider() as AppConfig
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response: HttpResponse = try {
            // The URL is set inside the builder rather than passed to post, and the method is set
            // to POST explicitly. The request sent matches the other forms.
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
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur un message selon le statut.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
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
        // Decoding the reply as OkResponse checks its shape, but its fields are not read. The new
        // exercise reaches the catalogue only through the refresh that follows.
        response.body<OkResponse>()
        refresh()
    }

    /** Demande au serveur de créer des exercices pour les fiches données,
     *  puis resynchronise. */
    suspend fun addExercisesForCards(
        lessonId: String,
        cards: List<Int>,
        count: Int? = null,
    ) {
        // Asks generate-variants for new exercises tied to the listed cards of the lesson; count
        // is sent as given, null included. Runs without the mutex.
        val b = backend
        val req = VariantRequest(
            lessonId,
            addForCards = cards,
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
            if (err?.code in INACTIVE_CODES) b.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            val msg = err?.error ?: when (val code = response.status.value) {
                401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                else -> if (code >= 500) {
                    "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                } else "Erreur du serveur ($code)."
            }
            throw BackendException(msg, err?.code)
        }
        response.body<OkResponse>()
        // On resynchronise pour que les nouveaux exercices rejoignent le pool local.
        refresh()
    }

    /**
     * Demande au serveur d'étiqueter les exercices d'un cours, puis rafraîchit les données.
     */
    suspend fun tagExercises(lessonId: String) {
        // Sends the lesson id, wrapped in a SpeechRequest, to tag-exercises through the generic
        // call helper. The OkResponse is discarded, and refresh brings back the tagged exercises.
        call<SpeechRequest, OkResponse>("tag-exercises", SpeechRequest(lessonId))
        refresh()
    }

    // Generic form of the request and error steps used throughout the class. Being inline with
    // reified types lets setBody serialise Req and body<Res>() decode Res at each call site. It
    // neither touches the mutex nor applies any state; callers decide that.
    private suspend inline fun <reified Req : Any, reified Res : Any> call(functionName: String, body: Req): Res {
        val config = backend.configProvider()
        if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val response = try {
            backend.client.post {
                url("${config.supabaseUrl.trimEnd('/')}/functions/v1/$functionName")
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(body)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val code = err?.code
            if (code == "bad_family_code") backend.onBadFamilyCode()
            // code is read once into a local, so the inactive-family check needs no non-null
            // assertion.
            if (code != null && code in INACTIVE_CODES) backend.onFamilyInactive(code)
            if (code == "ai_credit") AiCredit.paused = true
            throw BackendException(
                err?.error ?: when (val status = response.status.value) {
                    // The range 500..Int.MAX_VALUE below matches the same statuses as '>= 500' in
                    // the other methods.
                    401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    404 -> "Le serveur ne connaît pas cette fonction ($functionName) : elle n'est peut-être pas déployée."
                    in 500..Int.MAX_VALUE -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                },
                err?.code,
            )
        }
        return response.body<Res>()
    }

    // The JVM name keeps this apart from the two-type call above, whose erased signature is the same.
    @JvmName("callForResponse")
    private suspend inline fun <reified Resp : Any> call(name: String, request: Any): Resp {
        val cfg = backend.configProvider()
        if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val response = try {
            backend.client.post("${cfg.supabaseUrl.trimEnd('/')}/functions/v1/$name") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // Code famille inconnu : on prévient l'appelant.
            if (body?.code == "bad_family_code") backend.onBadFamilyCode()
            // Famille inactive : on transmet le code reçu.
            if (body?.code in INACTIVE_CODES) backend.onFamilyInactive(body!!.code!!)
            // Crédit IA épuisé → mise en pause.
            if (body?.code == "ai_credit") AiCredit.paused = true
            val message = body?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($name) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, body?.code)
        }
        // body() takes its type from the declared return type Resp.
        return response.body()
    }

    suspend fun prepareSpeech(lessonId: String): List<TheoryCard> {
        // Prepares speech for the lesson on the server and reads the theory cards from the reply.
        val out = call<SpeechResponse>("prepare-speech", SpeechRequest(lessonId = lessonId))
        // rafraîchit les données en arrière-plan
        refreshAsync()
        // refreshAsync is launched before the return, so the caller gets the cards without waiting
        // for the pull. A failing pull is swallowed inside refreshAsync.
        return out.theory
    }

    // Asks generate-variants for one new variant of the exercise at index and returns it directly,
    // without waiting for a pull.
    suspend fun newVariant(lessonId: String, index: Int): NewVariant {
        val req = VariantRequest(lessonId = lessonId, variantIndex = index)
        val cfg = backend.configProvider()
        if (!cfg.isConfigured()) throw BackendException("Le serveur n'est pas configuré.")
        val resp = try {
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
            val eb = runCatching { resp.body<ErrorBodyPublic>() }.getOrNull()
            val c = resp.status.value
            if (eb?.code == "bad_family_code") backend.onBadFamilyCode()
            if (eb?.code in INACTIVE_CODES) backend.onFamilyInactive(eb!!.code!!)
            if (eb?.code == "ai_credit") AiCredit.paused = true
            // The 404 text names generate-variants, the function this method calls.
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
        // The background refresh is launched before the exercise is checked, so the catalogue is
        // pulled even when the reply carries no exercise.
        refreshAsync()
        // A reply without an exercise throws; a missing variant number becomes 0.
        return NewVariant(
            exercise = body.exercise ?: throw BackendException("Le serveur n'a pas renvoyé de question."),
            variant = body.variant ?: 0,
        )
    }

    // ── Backend ────────────────────────────────────────────────────────────
    // Tout ce qui parle au serveur : appels HTTP, gestion des codes, erreurs.

    fun removeVariantAsync(lessonId: String, index: Int, variant: Int, note: String?) {
        // Removes one variant of an exercise in the background, under the mutex, and applies the
        // returned state. runCatching wraps the locked block, so every failure is dropped and the
        // lock is still released.
        scope.launch {
            runCatching {
                mutex.withLock {
                    // Local copy of the backend property, used for the rest of the block.
                    val backend = backend
                    val request = ApiRequest(
                        "remove_variant",
                        lessonId = lessonId,
                        index = index,
                        variant = variant,
                        note = note,
                    )
                    val config: AppConfig = backend.configProvider()
                    if (!config.isConfigured) {
                        throw BackendException("Le serveur n'est pas configuré.")
                    }
                    val response: HttpResponse = try {
                        val client = backend.client
                        val url = config.supabaseUrl.trimEnd('/') + "/functions/v1/api"
                        // The request is assembled on a bare HttpRequestBuilder and run through
                        // HttpStatement.execute. The method, URL, headers and body match those of
                        // the post-based methods.
                        val builder = HttpRequestBuilder()
                        builder.method = HttpMethod.Post
                        builder.url(url)
                        builder.contentType(ContentType.Application.Json)
                        builder.header("x-app-secret", config.appSecret)
                        backend.parentToken?.let { builder.header("x-parent-token", it) }
                        backend.adminToken?.let { builder.header("x-admin-token", it) }
                        builder.setBody(request)
                        HttpStatement(builder, client).execute()
                    } catch (e: Exception) {
                        throw BackendException(networkErrorMessage(e, config.supabaseUrl))
                    }
                    if (response.status.isSuccess()) {
                        apply(response.body<RemoteState>())
                    } else {
                        // Read inside the background job. The resulting exception is dropped by
                        // the outer runCatching, so only the callbacks and the AiCredit flag have
                        // any visible effect.
                        val eb = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                        val httpStatus = response.status.value
                        // Code machine connu : déclenchement des callbacks dédiés.
                        if (eb?.code == "bad_family_code") backend.onBadFamilyCode()
                        if (eb?.code in INACTIVE_CODES) backend.onFamilyInactive(eb!!.code!!)
                        if (eb?.code == "ai_credit") AiCredit.paused = true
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

    // ---- synchronisation ----
    /**
     * Demande au serveur de compléter les variantes d'une séance, puis rafraîchit.
     * En cas d'erreur, essaie de récupérer le message d'explication fourni par le
     * serveur pour l'afficher à la famille.
     */
    suspend fun generateMoreVariants(lessonId: String) {
        // Same request as the automatic path in requestVariantsIfNeeded, plus force = true, which
        // that path does not set. Runs without the mutex until the final refresh.
        val functionName = "generate-variants"
        val payload = VariantRequest(lessonId = lessonId, force = true)
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$functionName") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(payload)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            val serverError = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            // Code de famille refusé par le serveur.
            if (serverError?.code == "bad_family_code") backend.onBadFamilyCode()
            // Famille en pause ou supprimée.
            if (serverError?.code in INACTIVE_CODES) backend.onFamilyInactive(serverError!!.code!!)
            // Crédit IA épuisé.
            if (serverError?.code == "ai_credit") AiCredit.paused = true
            val message = serverError?.error ?: when {
                response.status.value == 401 ->
                    "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                response.status.value == 404 ->
                    "Le serveur ne connaît pas cette fonction ($functionName) : " +
                        "elle n'est peut-être pas déployée."
                response.status.value >= 500 ->
                    "Le serveur ne répond pas (${response.status.value}). S'il est resté inactif " +
                        "plus d'une semaine, un parent doit le réactiver sur supabase.com " +
                        "(bouton « Restore project »)."
                else -> "Erreur du serveur (${response.status.value})."
            }
            throw BackendException(message, serverError?.code)
        }
        // The reply is only checked by decoding; the new variants arrive with refresh.
        response.body<OkResponse>()
        refresh()
    }

    // Pulls the server state under the mutex, seeds an empty server from local content, makes sure
    // at least one parent member exists, then applies the result. status is Syncing while this
    // runs and ends as Synced or Offline. Any failure is rethrown after status is set to Offline.
    @Throws(BackendException::class)
    suspend fun refresh() {
        // Envoie une requête à la fonction serveur « api » et renvoie l'état distant.
        suspend fun callApi(request: ApiRequest): RemoteState {
            // callApi runs the usual request and error steps and returns the decoded RemoteState
            // without applying it. This lets refresh chain several calls and apply only the final
            // state.
            val config = backend.configProvider()
            if (!config.isConfigured()) {
                throw BackendException("Le serveur n'est pas configuré.")
            }

            val response = try {
                // prepareRequest builds an HttpStatement and execute sends it; the method is set
                // explicitly to POST inside the builder.
                backend.client.prepareRequest {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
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
                // The pull is always the first call. The steps below may replace state with the
                // reply of a later call.
                var state = callApi(ApiRequest(action = "pull"))

                // Serveur vide : on y envoie le contenu local.
                val local = Catalog.localUserContent()
                // Seeding happens only when the pulled state has no subjects and local content
                // exists; the upsert reply then replaces the pulled state. Example: a device that
                // built subjects offline uploads them here on its first sync with an empty server.
                // A server that already holds one subject receives nothing.
                if (state.subjects.isEmpty() && local.isNotEmpty()) {
                    state = callApi(upsertRequest(local))
                }

                // Aucun membre parent : on en crée un par défaut.
                if (state.members.none { !it.isChild }) {
                    // none { !it.isChild } is also true for an empty member list, so a fresh
                    // server gets this default parent. The reply to this upsert becomes the state
                    // that is applied.
                    state = callApi(
                        ApiRequest(
                            action = "upsert_member",
                            member = Member("parent-1", "parent", "Parent 1", "", 0),
                        )
                    )
                }

                // Applied only after every step succeeded. A failure in any call leaves the local
                // catalogue as it was.
                apply(state)
                setStatus(SyncStatus.Synced)
            } catch (e: Exception) {
                // Any exception, cancellation included, sets Offline and is rethrown. Direct
                // callers therefore see it, while refreshAsync swallows it.
                setStatus(SyncStatus.Offline)
                throw e
            }
        }
    }

    /** Ajoute un cours (fiche + exercices) à une leçon. Retourne l'id du thème de la leçon, pour
     *  naviguer dessus. Passe par le chemin normal upsert puis, si [coverScanId] est fourni, lie la
     *  scan au cours via link_scan. */
    suspend fun extendLesson(
        lessonId: String, extraTheory: List<TheoryCard>, extraExercises: List<Exercise>, coverScanId: String?,
    ): String = mutex.withLock {
        // Looks up the lesson with its subject, unit and theme; the theme id is also the return
        // value.
        val n = Catalog.lesson(lessonId)
        // Reply of the last successful request. It stays null when there is nothing to add and no
        // scan to link, in which case nothing is applied.
        var last: RemoteState? = null
        if (extraTheory.isNotEmpty() || extraExercises.isNotEmpty()) {
            // Placement for an existing lesson. The subject, unit and theme ids come from the
            // lesson, the fields for a new unit or theme are left empty or zero, and
            // appendToLessonId names the lesson to extend.
            val base = Placement(
                n.subject.id, "", "", "",
                unitId = n.unit.id, newUnitNumber = 0, newSubjectUnitLabel = "",
                themeId = n.theme.id, newThemeName = "", newThemeEmoji = "",
                appendToLessonId = lessonId, lessonTitle = n.lesson.title,
            )
            // Catalog.withLesson builds the updated tree with the extra theory and exercises,
            // keeping the skill of the lesson.
            val merged = Catalog.withLesson(base, n.lesson.skill, extraTheory, extraExercises)
            // The predicate passes only the theme id of the lesson to upsertRequest.
            val request = upsertRequest(merged.tree) { it == n.theme.id }
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response = try {
                backend.client.post {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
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
                // Decoded as a nullable RemoteState; a null here leaves last null, so nothing from
                // this step is applied.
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
        // The scan link is sent after the upsert. If it fails, the method throws after the upsert
        // already succeeded on the server, and the upsert's state is not applied locally.
        if (coverScanId != null) {
            val request = ApiRequest(
                action = "link_scan", scanId = coverScanId, unitId = n.unit.id, lessonId = lessonId,
            )
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response = try {
                backend.client.post {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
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
        // Only the last reply is applied: the link_scan state when a scan was linked, otherwise
        // the upsert state.
        last?.let { apply(it) }
        n.theme.id
    }

    /**
     * Renomme un objet via une requête `upsert` puis applique l'état distant
     * renvoyé. Un échec lève [BackendException].
     */
    @Throws(BackendException::class)
    suspend fun rename(kind: String, id: String, title: String, unitNumber: Int?, unitLabel: String?) {
        // Renames an item under the mutex and applies the reply.
        mutex.withLock {
            // Catalog.renamed gives the tree to send and the ids the rename touched; only those
            // ids pass the predicate given to upsertRequest.
            val (body, touched) = Catalog.renamed(kind, id, title, unitNumber, unitLabel)
            val request = upsertRequest(body) { it in touched }
            val config = backend.configProvider()
            if (!config.isConfigured()) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response = try {
                backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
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
                val payload = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (payload?.code == "bad_family_code") backend.onBadFamilyCode()
                if (payload?.code in INACTIVE_CODES) backend.onFamilyInactive(payload!!.code!!)
                if (payload?.code == "ai_credit") AiCredit.setPaused(true)
                throw BackendException(
                    payload?.error ?: when {
                        status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                        status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                        status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                        else -> "Erreur du serveur ($status)."
                    },
                    payload?.code,
                )
            }
            apply(response.body<RemoteState>())
        }
    }

    /** Met à jour la liste des élèves rattachés à une matière, puis aligne le cache. */
    suspend fun setSubjectChildren(subjectId: String, childIds: List<String>) {
        // Sets which children a subject belongs to and applies the reply, under the mutex.
        mutex.withLock {
            // withSubjectChildren gives the updated subjects and the ids that changed; the
            // predicate limits upsertRequest to those ids.
            val (subjects, touched) = Catalog.withSubjectChildren(subjectId, childIds)
            val body = upsertRequest(subjects) { it in touched }
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val function = "api"
            val response = try {
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(body)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return
            }

            // Le corps d'erreur est facultatif : s'il est illisible, on retombe sur le code HTTP.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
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
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, errorBody?.code)
        }
    }

    // Deletes one scan page, named by its storage path, and applies the reply under the mutex.
    suspend fun deleteScanPage(path: String) {
        mutex.withLock {
            // The bucket is the text before the first '/'; a path with no '/' uses the whole path
            // as bucket.
            val bucket = path.substringBefore('/')
            // The page id is the file name without its extension.
            val id = path.substringAfter('/').substringBefore('.').toIntOrNull() ?: return
            // Example: 'pages/12.jpg' sends kind 'pages' and id '12'. 'pages/007.png' sends id
            // '7', because the id passes through Int. 'pages/abc.jpg', or 'a/b/3.png' where the
            // text becomes 'b/3', returns before any request and releases the lock.
            val request = ApiRequest("delete_scan_page", kind = bucket, id = id.toString())

            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            val response: HttpResponse = try {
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

            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return
            }

            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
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
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (api) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas (" + status +
                    "). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur (" + status + ")."
            }
            throw BackendException(message, errorBody?.code)
        }
    }

    /** Supprime l'élément distant, puis applique l'état renvoyé par le serveur. */
    suspend fun delete(kind: String, id: String) {
        // Deletes the item of the given kind and id, then applies the reply, under the mutex.
        mutex.withLock {
            // Local copy of the backend property, used throughout the block.
            val backend = backend
            val function = "api"
            val request = ApiRequest(action = "delete", kind = kind, id = id)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            // Only failures of the request itself are reported as network errors.
            val response: HttpResponse = try {
                val endpoint = config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function
                backend.client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
            } else {
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (err?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (err?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(err!!.code!!)
                }
                if (err?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                val message = err?.error ?: when {
                    status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($function) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                    status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
        }
    }

    // Creates or updates an exam with upsert_exam and applies the reply, under the mutex.
    suspend fun saveExam(exam: Exam) {
        mutex.withLock {
            val function = "api"
            val request = ApiRequest(action = "upsert_exam", exam = exam)
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            val response: HttpResponse = try {
                backend.client.post {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd('/') + "/functions/v1/$function")
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }

            if (response.status.isSuccess()) {
                val state = response.body<RemoteState>()
                apply(state)
                return
            }

            // Error reply: the body is optional, fall back to a message based on the status.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            val message = err?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($function) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
    }

    /** Supprime un examen côté serveur, puis recale l'état. */
    suspend fun deleteExam(id: String) {
        // Deletes an exam with delete_exam and applies the reply.
        mutex.withLock {
            val request = ApiRequest(action = "delete_exam", id = id)
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response = try {
                backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                // Leaves the locked block after a successful apply; the lock is released before
                // the method returns.
                return@withLock
            }
            // Message humain fourni par le serveur, sinon explication selon le statut HTTP.
            val error = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (error?.code == "bad_family_code") backend.onBadFamilyCode()
            if (error?.code in INACTIVE_CODES) backend.onFamilyInactive(error!!.code!!)
            if (error?.code == "ai_credit") AiCredit.paused = true
            val message = error?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, error?.code)
        }
    }

    /** Records a grade for an exam of the given child and applies the state returned by the server. */
    @Throws(BackendException::class)
    suspend fun setGrade(examId: String, childId: String, score: Double?, maxScore: Double?) {
        // Sends set_grade for one child and exam, with score and maxScore passed as given, null
        // included, and applies the reply under the mutex.
        mutex.withLock {
            val function = "api"
            val request = ApiRequest(
                action = "set_grade",
                childId = childId,
                examId = examId,
                score = score,
                maxScore = maxScore,
            )
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured()) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            val response: HttpResponse = try {
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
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
                // The error body is optional: fall back to a message based on the status code.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (err?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (err?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(err!!.code!!)
                }
                if (err?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                val message = err?.error ?: when {
                    status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne conna\u00eet pas cette fonction ($function) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                    status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
            apply(response.body<RemoteState>())
        }
    }

    // Creates or updates a member with upsert_member and applies the reply, under the mutex.
    // setTwin and saveParentPrefs go through here, with one call per member.
    suspend fun saveMember(member: Member) {
        mutex.withLock {
            val endpoint = "api"
            val request = ApiRequest(action = "upsert_member", member = member)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response: HttpResponse = try {
                val endpointUrl = config.supabaseUrl.trimEnd('/') + "/functions/v1/" + endpoint
                backend.client.post {
                    method = HttpMethod.Post
                    url(endpointUrl)
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
            } else {
                // Le corps d'erreur est facultatif : s'il ne se lit pas, on retombe sur le statut HTTP.
                val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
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
                    status == 401 ->
                        "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 ->
                        "Le serveur ne connaît pas cette fonction ($endpoint) : elle n'est peut-être pas déployée."
                    status >= 500 ->
                        "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                            "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, errorBody?.code)
            }
        }
    }

    /** Supprime un membre côté serveur, puis applique l'état renvoyé. */
    suspend fun deleteMember(id: String) {
        // Deletes a member with delete_member and applies the reply.
        mutex.withLock {
            val request = ApiRequest(action = "delete_member", id = id)
            val config = backend.configProvider()
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            val response: HttpResponse = try {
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

            if (response.status.isSuccess()) {
                // apply replaces the local members only when the reply lists at least one, so an
                // empty member list leaves the local family as it was.
                val state: RemoteState = response.body()
                apply(state)
                return
            }

            // Réponse en erreur : le corps peut porter un code et un message lisibles.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (errorBody?.code == "bad_family_code") backend.onBadFamilyCode()
            if (errorBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errorBody!!.code!!)
            if (errorBody?.code == "ai_credit") AiCredit.paused = true
            val message = errorBody?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, errorBody?.code)
        }
    }

    // ── Réglages de la famille ──

    suspend fun saveFamilySettings(value: FamilySettings) = mutex.withLock {
        // Sends the family settings with set_app_settings and applies the reply; the expression
        // body wraps the whole exchange in withLock.
        val request = ApiRequest(action = "set_app_settings", appSettings = value)
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val functionName = "api"
        val response: HttpResponse = try {
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + functionName) {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (response.status.isSuccess()) {
            apply(response.body<RemoteState>())
        } else {
            // The error body is optional: an unreadable one falls back to a message built from the status.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($functionName) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
    }

    suspend fun saveAssignment(assignment: Assignment) {
        mutex.withLock {
            // Creates or updates an assignment with upsert_assignment and applies the reply, under
            // the mutex.
            val request = ApiRequest("upsert_assignment", assignment = assignment)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            val response: HttpResponse = try {
                backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                // Échec réseau : message lisible pour l'utilisateur
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (!response.status.isSuccess()) {
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (err?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (err?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(err!!.code!!)
                }
                if (err?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                val message = err?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
            val state: RemoteState = response.body()
            apply(state)
        }
    }

    /**
     * Clôt une demande : le serveur renvoie l'état frais, appliqué aussitôt.
     */
    suspend fun closeAssignment(id: String) = mutex.withLock {
        // Closes an assignment with close_assignment; the reply state is applied before the lock
        // is released.
        val request = ApiRequest(action = "close_assignment", id = id)
        val function = "api"
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        // Toute erreur de connexion devient un message lisible.
        val response: HttpResponse = try {
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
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
            // Le corps d'erreur est facultatif : absent ou illisible, le statut HTTP donne le message.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
        apply(response.body<RemoteState>())
    }

    /** Rouvre une tâche et applique l'état renvoyé par le serveur. */
    suspend fun reopenAssignment(id: String, dueDay: Long?) {
        mutex.withLock {
            // dueDay is sent as given, null included.
            val request = ApiRequest(action = "reopen_assignment", id = id, dueDay = dueDay)
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            // Seules les erreurs d'envoi sont traduites en message réseau.
            val response: HttpResponse = try {
                backend.client.post {
                    method = HttpMethod.Post
                    url(config.supabaseUrl.trimEnd('/') + "/functions/v1/api")
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return
            }
            // Le corps d'erreur est lu au mieux : une réponse illisible ne masque pas le statut.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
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
                status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, errorBody?.code)
        }
    }

    // Sends the delete request under the mutex, applies the returned state on success,
    // and turns failures into BackendException.
    suspend fun deleteAssignment(id: String) {
        mutex.withLock {
            // Deletes an assignment with delete_assignment and applies the reply.
            val request = ApiRequest(action = "delete_assignment", id = id)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configur\u00e9.")
            }
            val response: HttpResponse = try {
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
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return
            }
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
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
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (api) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, errorBody?.code)
        }
    }

    // ── Écriture directe ──────────────────────

    /**
     * Marque un exercice comme terminé **directement** sur le serveur, avec le
     * score.
     *
     * Optimiste : l'exercice est aussitôt marqué terminé localement, puis le
     * serveur est prévenu en arrière-plan. Les erreurs de l'appel sont ignorées.
     */
    fun completeAssignmentAsync(id: String, correct: Int, total: Int, nowMillis: Long) {
        // Optimistic update: the local list is changed before any network call. Only the entry
        // with a matching id gets doneAtMillis, correct and total; an unknown id leaves every
        // entry unchanged.
        Catalog.replaceAssignments(
            Catalog.assignments.map {
                if (it.id == id) it.copy(doneAtMillis = nowMillis, correct = correct, total = total) else it
            },
        )
        // The server call runs in the background without the mutex. A failure is swallowed, and
        // the local change stays until an apply replaces the assignments with the server's list.
        scope.launch {
            runCatching {
                // The request carries correct and total but not nowMillis, which stays local.
                val request = ApiRequest(
                    action = "complete_assignment",
                    id = id,
                    correct = correct,
                    total = total,
                )
                val path = "api"
                val config: AppConfig = backend.configProvider()
                if (!config.isConfigured) {
                    throw BackendException("Le serveur n'est pas configuré.")
                }
                val response: HttpResponse = try {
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
                // These failures end in the outer runCatching too, so only the callbacks and the
                // AiCredit flag are visible effects.
                if (!response.status.isSuccess()) {
                    // Le corps d'erreur est facultatif : s'il ne se lit pas, on se rabat sur le code HTTP.
                    val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                    val status = response.status.value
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
                        status == 404 -> "Le serveur ne connaît pas cette fonction ($path) : elle n'est peut-être pas déployée."
                        status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                        else -> "Erreur du serveur ($status)."
                    }
                    throw BackendException(message, errorBody?.code)
                }
                // Nothing is applied after success; the server's side is picked up by the next
                // refresh or edit reply.
                response.body<OkResponse>()
            }
        }
    }

    // Moves a subject to another year by upserting the changed subjects, then applies the reply,
    // under the mutex.
    suspend fun setSubjectYear(subjectId: String, yearId: String) {
        mutex.withLock {
            // withSubjectYear gives the updated subjects and the ids that changed; only those ids
            // pass the predicate.
            val (subjects, changed) = Catalog.withSubjectYear(subjectId, yearId)
            val request = upsertRequest(subjects) { changed.contains(it) }
            val config = backend.configProvider()
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            // Only building and sending the request is reported as a network error.
            val response: HttpResponse = try {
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
                val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val code = response.status.value
                if (errorBody?.code == "bad_family_code") backend.onBadFamilyCode()
                if (errorBody?.code in INACTIVE_CODES) backend.onFamilyInactive(errorBody!!.code!!)
                if (errorBody?.code == "ai_credit") AiCredit.paused = true
                val msg = errorBody?.error ?: when {
                    code == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    code == 404 -> "Le serveur ne connaît pas cette fonction (" + "api" + ") : elle n'est peut-être pas déployée."
                    code >= 500 -> "Le serveur ne répond pas (" + code + "). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur (" + code + ")."
                }
                throw BackendException(msg, errorBody?.code)
            }
            apply(response.body<RemoteState>())
        }
    }

    /**
     * Duplique une matière vers une autre année, puis applique l'état renvoyé
     * par le serveur.
     */
    @Throws(BackendException::class)
    suspend fun copySubject(subjectId: String, toYearId: String): Unit = mutex.withLock {
        // Copies a subject to another year with copy_subject and applies the reply.
        val payload = ApiRequest(action = "copy_subject", id = subjectId, toYearId = toYearId)
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val resp = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(payload)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (resp.status.isSuccess()) {
            val state = resp.body<RemoteState>()
            apply(state)
        } else {
            val err = runCatching { resp.body<ErrorBodyPublic>() }.getOrNull()
            // The code is read once into a local, so the inactive check passes it on with a single
            // assertion.
            val code = err?.code
            if (code == "bad_family_code") backend.onBadFamilyCode()
            if (code in INACTIVE_CODES) backend.onFamilyInactive(code!!)
            if (code == "ai_credit") AiCredit.setPaused(true)
            val msg = err?.error ?: when (resp.status.value) {
                401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                404 -> "Le serveur ne connaît pas cette fonction (" +
                    "api" +
                    ") : elle n'est peut-être pas déployée."
                else -> if (resp.status.value >= 500)
                    "Le serveur ne répond pas (${resp.status.value}). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else "Erreur du serveur (${resp.status.value})."
            }
            throw BackendException(msg, code)
        }
    }

    /**
     * Enregistre une année scolaire (création ou modification) sur le serveur, sous verrou,
     * puis applique l'état renvoyé par le serveur. En cas d'échec, une BackendException est levée.
     */
    suspend fun saveYear(year: SchoolYear) = mutex.withLock {
        // Creates or updates a class with upsert_year and applies the reply, under the mutex.
        // setChildYear, assignClass and setTwin call this once per changed class.
        val req = ApiRequest(action = "upsert_year", year = year)
        val config = backend.configProvider()
        if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val response = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            // Here the message is built before the callbacks run; the result matches the other
            // methods.
            val msg = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.setPaused(true)
            throw BackendException(msg, err?.code)
        }
        apply(response.body<RemoteState>())
    }

    /** Place l'enfant dans l'année `yearId` et le retire des autres années non archivées. */
    suspend fun setChildYear(childId: String, yearId: String) {
        // Walks every class once. Example: child c moving to Y2 while in Y1 (active) and Z
        // (archived). Y2 gains c, and distinct keeps a single entry if c was already there. Y1
        // loses c. Z keeps c unchanged.
        for (year in Catalog.years) {
            val next = when {
                year.id == yearId -> (year.childIds + childId).distinct()
                year.archived -> year.childIds
                else -> year.childIds - childId
            }
            // Only classes whose list changed are saved, each by its own locked saveYear. A
            // failure midway throws and leaves the earlier classes saved.
            if (next != year.childIds) saveYear(year.copy(childIds = next))
        }
    }

    // Puts a child into a class of the named year with the given grade. shareWith names a sibling
    // whose class to join. When the child's class is shared, keepCourses decides whether the child
    // leaves it (false, if the class holds subjects) or keeps it while the others move. Runs
    // without the mutex; each saveYear locks on its own.
    suspend fun assignClass(
        childId: String, yearName: String, grade: String, keepCourses: Boolean, shareWith: String? = null,
    ) {
        // Classe de cette année qui contient déjà l'enfant donné
        fun classOf(name: String, child: String): SchoolYear? =
            Catalog.years.firstOrNull { it.name == name && child in it.childIds }

        // full is the class of this name that already contains the child, or null.
        val full = classOf(yearName, childId)
        // Position for a new class: the highest position among classes of this name, or, when
        // there are none, one past the highest position overall. Example: positions 0, 2 and 5
        // with no class of this name give 6. No classes at all give -1 + 1 = 0. Classes of this
        // name at 3 and 4 give 4.
        val maxPos = Catalog.years.filter { it.name == yearName }.maxOfOrNull { it.position }
            ?: ((Catalog.years.maxOfOrNull { it.position } ?: -1) + 1)
        // The sibling's class of the same name, or null when shareWith is null or the sibling has
        // no such class.
        val shared = shareWith?.let { classOf(yearName, it) }
        when {
            // Aligner avec la fratrie : rejoindre sa classe
            shared != null -> {
                // Joining the sibling: that class takes the new grade and gains the child once,
                // then the child's old class, if any, loses it. When both already share the class,
                // only a changed grade is saved.
                if (shared.id != full?.id) {
                    saveYear(shared.copy(grade = grade, childIds = (shared.childIds + childId).distinct()))
                    full?.let { saveYear(it.copy(childIds = it.childIds - childId)) }
                } else if (shared.grade != grade) {
                    saveYear(shared.copy(grade = grade))
                }
            }
            // première affectation : créer une nouvelle classe
            full == null ->
                saveYear(SchoolYear(Catalog.newYearId(), yearName, grade, listOf(childId), position = maxPos))
            // classe occupée par l'enfant seul : mettre à jour le niveau
            full.childIds.size == 1 -> {
                // The child is alone in its class, so only a changed grade is saved, and nothing
                // is saved when the grade is the same.
                if (full.grade != grade) {
                    saveYear(full.copy(grade = grade))
                }
            }
            // cours à ne pas conserver : nouvelle classe pour l'enfant
            !keepCourses && Catalog.allSubjects.any { it.yearId == full.id } -> {
                // Reached when the class is shared, keepCourses is false and the class holds
                // subjects. The child gets a new class, and the old one keeps its subjects and the
                // other children.
                saveYear(SchoolYear(Catalog.newYearId(), yearName, grade, listOf(childId), position = maxPos))
                saveYear(full.copy(childIds = full.childIds - childId))
            }
            // Classe partagée : l'enfant garde la classe, les autres passent dans une nouvelle
            else -> {
                // Reached when keepCourses is true, or when the shared class holds no subjects.
                // The child keeps the class id with the new grade, and the other children move to
                // a new class with the old grade and the same position.
                saveYear(full.copy(grade = grade, childIds = listOf(childId)))
                saveYear(
                    SchoolYear(Catalog.newYearId(), yearName, full.grade, full.childIds - childId, position = full.position),
                )
            }
        }
        // Runs after every save has applied its reply, and removes classes left with no child and
        // no subject, such as an old class just emptied.
        pruneEmptyClasses()
    }

    // First class with the given name for which includes(key) is true, or null.
    private fun findYearIncluding(name: String, key: String): SchoolYear? =
        Catalog.years.firstOrNull { it.name == name && it.includes(key) }

    /**
     * Lie / délie une jumelle (ou un jumeau). Lorsqu'on crée un lien, l'enfant
     * dont la classe compte le moins de matières reprend la classe de l'autre.
     */
    suspend fun setTwin(childId: String, twinId: String?) {
        // An unknown child needs nothing done, and setting the same twin again returns before any
        // call.
        val me = family.members.find { it.id == childId } ?: return
        if (me.twinWith == twinId) return

        // The old twin, if it still exists, loses its link back to this child.
        me.twinWith?.let { oldId ->
            family.members.find { it.id == oldId }?.let {
                saveMember(it.copy(twinWith = null))
            }
        }

        // The child now points to the new twin; a null twinId only unlinks and stops here.
        saveMember(me.copy(twinWith = twinId))
        if (twinId == null) return

        // A twin id not in the family stops here, after the child's own link was already saved.
        val twin = family.members.find { it.id == twinId } ?: return
        // If the new twin was linked to someone else, that member loses its link, so no third
        // member still points at the twin.
        twin.twinWith?.let { oldTwinOfTwin ->
            if (oldTwinOfTwin != childId) {
                family.members.find { it.id == oldTwinOfTwin }?.let {
                    saveMember(it.copy(twinWith = null))
                }
            }
        }
        // The twin points back at the child, so both sides of the link agree.
        saveMember(twin.copy(twinWith = childId))

        // Class of each child, looked up after the member saves.
        val nextMine = findCurrentYear(childId)
        val nextTwin = findCurrentYear(twinId)
        // The child whose class has fewer subjects joins the other's class, with keepCourses
        // false; countCourses gives -1 for no class. Example: a child with 3 subjects and a twin
        // with no class means the twin joins the child. Child 3 and twin 5 gives 5 < 3 false, so
        // the child joins the twin. A tie also moves the child. When neither has a class, nothing
        // happens.
        if (nextTwin == null || countCourses(nextTwin) < countCourses(nextMine)) {
            nextMine?.let { assignClass(twinId, it.name, it.grade, false, childId) }
        } else {
            nextTwin.let { assignClass(childId, it.name, it.grade, false, twinId) }
        }
    }

    private fun findCurrentYear(childId: String): SchoolYear? {
        // A child with no current year id gives null, and so does an id that matches no class.
        val yearId = Catalog.currentYearId(childId) ?: return null
        return Catalog.years.firstOrNull { it.id == yearId }
    }

    // -1 when there is no year, so any existing year counts as more advanced
    private fun countCourses(year: SchoolYear?): Int =
        year?.let { y -> Catalog.allSubjects.count { it.yearId == y.id } } ?: -1

    // --- CRUD Classes ---

    private suspend fun pruneEmptyClasses() {
        // S'assure qu'aucune classe reste sans enfant ni matière
        val orphanYears = Catalog.years.filter { year ->
            year.childIds.isEmpty() && Catalog.allSubjects.none { it.yearId == year.id }
        }
        // Each delete runs on its own with failures ignored, so one class the server refuses does
        // not stop the others. deleteYear takes the mutex, so this runs only from unlocked code
        // such as assignClass.
        orphanYears.forEach { runCatching { deleteYear(it.id) } }
    }

    /**
     * Envoie l'action au serveur et applique l'état résultant.
     */
    suspend fun copyYear(fromYearId: String, toYearId: String) {
        // Copies one class's content into another with copy_year and applies the reply, under the
        // mutex.
        mutex.withLock {
            val request = ApiRequest(action = "copy_year", fromYearId = fromYearId, toYearId = toYearId)
            val config: AppConfig = backend.configProvider()
            if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
            val response = try {
                backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/api") {
                    contentType(ContentType.Application.Json)
                    header("x-app-secret", config.appSecret)
                    backend.parentToken?.let { header("x-parent-token", it) }
                    backend.adminToken?.let { header("x-admin-token", it) }
                    setBody(request)
                }
            } catch (e: Exception) {
                throw BackendException(networkErrorMessage(e, config.supabaseUrl))
            }
            if (response.status.isSuccess()) {
                apply(response.body<RemoteState>())
                return
            }
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            throw BackendException(
                err?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                },
                err?.code,
            )
        }
    }

    // Reads passwordSet from one auth_status call; nothing is applied.
    suspend fun parentPasswordSet(): Boolean = authStatus().passwordSet

    // Asks the api function for auth_status and returns the decoded reply. There is no mutex and
    // no apply, so local data is left as it is.
    suspend fun authStatus(): AuthResponse {
        val backend = this.backend
        val fn = "api"
        val request = ApiRequest("auth_status")
        val config: AppConfig = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configur\u00e9.")
        }
        val response: HttpResponse = try {
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/$fn") {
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
            // The error body is optional: a missing or malformed one falls back to a message built from the status.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            val message = err?.error ?: when {
                status == 401 ->
                    "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 ->
                    "Le serveur ne conna\u00eet pas cette fonction ($fn) : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 ->
                    "Le serveur ne r\u00e9pond pas ($status). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
        return response.body()
    }

    /** Vérifie le mot de passe parent et mémorise le jeton obtenu. */
    suspend fun unlockParent(password: String) {
        // Sends the password with verify_parent; no mutex and no apply.
        val request = ApiRequest(action = "verify_parent", password = password)
        val fn = "api"
        val config: AppConfig = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configur\u00e9.")
        }
        val response: HttpResponse = try {
            backend.client.post {
                method = HttpMethod.Post
                url(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + fn)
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
            // The error body is optional: an unreadable one falls back to a message built from the status.
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (err?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(err!!.code!!)
            }
            if (err?.code == "ai_credit") {
                AiCredit.paused = true
            }
            val message = err?.error ?: when {
                status == 401 -> "Acc\u00e8s refus\u00e9 par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne conna\u00eet pas cette fonction (" + fn +
                    ") : elle n'est peut-\u00eatre pas d\u00e9ploy\u00e9e."
                status >= 500 -> "Le serveur ne r\u00e9pond pas (" + status +
                    "). S'il est rest\u00e9 inactif plus d'une semaine, un parent doit le r\u00e9activer sur supabase.com (bouton \u00ab Restore project \u00bb)."
                else -> "Erreur du serveur (" + status + ")."
            }
            throw BackendException(message, err?.code)
        }
        val res = response.body<AuthResponse>()
        // Whatever parentToken the reply holds replaces the current one, null included. Any error
        // status has already thrown by this point, leaving the previous token in place.
        backend.parentToken = res.parentToken
    }

    // Changes the parent password on the server and keeps the parent token it returns.
    suspend fun setParentPassword(newPassword: String, currentPassword: String?) {
        // currentPassword is null on first setup, as setupParentPassword passes it, and holds the
        // current password when changeParentPassword calls this.
        val fn = "api"
        val body = ApiRequest(
            action = "set_parent_password",
            currentPassword = currentPassword,
            newPassword = newPassword,
        )
        val cfg: AppConfig = backend.configProvider()
        if (!cfg.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response: HttpResponse = try {
            // preparePost followed by execute sends the same request as post.
            backend.client.preparePost(
                cfg.supabaseUrl.trimEnd('/') + "/functions/v1/" + fn,
            ) {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(body)
            }.execute()
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            val msg = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($fn) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(msg, err?.code)
        }
        val res = response.body<AuthResponse>()
        // The token from the reply replaces the current one, null included.
        backend.parentToken = res.parentToken
    }

    /** Demande au serveur un nouveau code famille (POST /api) et le renvoie. */
    suspend fun changeFamilyCode(): String {
        // Asks for a new family code and returns it. The code is not stored here, and no state is
        // applied.
        val function = "api"
        val cfg = backend.configProvider()
        if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

        // Tout échec de la requête (DNS, hôte injoignable, TLS...) est ramené ici à un
        // BackendException au message clair.
        val response = try {
            backend.client.post(cfg.supabaseUrl.trimEnd('/') + "/functions/v1/$function") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", cfg.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(ApiRequest(action = "change_family_code"))
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }

        if (!response.status.isSuccess()) {
            val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (err?.code == "bad_family_code") backend.onBadFamilyCode()
            if (err?.code in INACTIVE_CODES) backend.onFamilyInactive(err!!.code!!)
            if (err?.code == "ai_credit") AiCredit.paused = true
            // Message lisible même si le back renvoie du HTML ou un corps inattendu.
            val message = err?.error ?: when {
                status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, " +
                    "un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, err?.code)
        }
        // A reply without familyCode throws.
        return response.body<AuthResponse>().familyCode
            ?: throw BackendException("Le serveur n'a pas renvoyé de code.")
    }

    /**
     * Enregistre l'appareil auprès du serveur avec le mot de passe : met à jour le jeton
     * parent et renvoie le jeton du nouvel appareil.
     */
    suspend fun registerDevice(password: String, deviceName: String?): String {
        // Registers this device with the parent password and an optional name.
        val request = ApiRequest(
            action = "register_device",
            password = password,
            deviceName = deviceName,
        )
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        // Les appels transitent par l'Edge Function unique `api`, protégée par le secret d'application.
        val function = "api"
        val response = try {
            backend.client.post(config.supabaseUrl.trimEnd('/') + "/functions/v1/" + function) {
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
            val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (body?.code == "bad_family_code") {
                backend.onBadFamilyCode()
            }
            if (body?.code in INACTIVE_CODES) {
                backend.onFamilyInactive(body!!.code!!)
            }
            if (body?.code == "ai_credit") {
                AiCredit.paused = true
            }
            val message = body?.error ?: when {
                status == 401 ->
                    "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                status == 404 ->
                    "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
                status >= 500 ->
                    "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(message, body?.code)
        }
        val auth = response.body<AuthResponse>()
        // The parent token is replaced before the device token is checked. A reply without
        // deviceToken therefore still updates the parent token, possibly to null, before throwing.
        backend.parentToken = auth.parentToken
        return auth.deviceToken ?: throw BackendException("Le serveur n'a pas renvoyé de jeton.")
    }

    /** Déverrouille l'appareil désigné par son jeton et conserve le jeton parent renvoyé. */
    suspend fun unlockDevice(deviceToken: String) {
        // Sends unlock_device with the given device token through the post helper. The parent
        // token from the reply replaces the current one, null included.
        val response = post<AuthResponse>("api", ApiRequest(action = "unlock_device", deviceToken = deviceToken))
        backend.parentToken = response.parentToken
    }

    // Generic request helper for ApiRequest bodies, with the same configuration check, headers and
    // error handling as the other methods. Returns the body decoded as T on success. No mutex, no
    // apply.
    private suspend inline fun <reified T : Any> post(function: String, request: ApiRequest): T {
        val config = backend.configProvider()
        if (!config.isConfigured) {
            throw BackendException("Le serveur n'est pas configuré.")
        }
        val response = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$function") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(request)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        // Success returns straight away; everything after this line is the error path.
        if (response.status.isSuccess()) return response.body<T>()

        val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
        val code = response.status.value
        if (errorBody?.code == "bad_family_code") {
            // Code famille refusé par le serveur : on le signale.
            backend.onBadFamilyCode()
        }
        // L'abonnement de la famille n'est plus actif.
        if (errorBody?.code in INACTIVE_CODES) {
            backend.onFamilyInactive(errorBody!!.code!!)
        }
        // Code `ai_credit` : on met le crédit IA en pause.
        if (errorBody?.code == "ai_credit") {
            AiCredit.paused = true
        }
        val message = errorBody?.error ?: when {
            code == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
            code == 404 -> "Le serveur ne connaît pas cette fonction ($function) : elle n'est peut-être pas déployée."
            code >= 500 -> "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
            else -> "Erreur du serveur ($code)."
        }
        throw BackendException(message, errorBody?.code)
    }

    /**
     * Appelle la fonction Supabase `api` pour révoquer un appareil. Les erreurs
     * réseau et HTTP sont remontées sous forme de [BackendException].
     */
    suspend fun revokeDevice(deviceToken: String) {
        // Revokes a device token. There is no mutex and nothing is applied; the OkResponse is only
        // decoded.
        val function = "api"
        val req = ApiRequest("revoke_device", deviceToken = deviceToken)
        val config = backend.configProvider()
        if (!config.isConfigured) throw BackendException("Le serveur n'est pas configuré.")
        val response = try {
            backend.client.post("${config.supabaseUrl.trimEnd('/')}/functions/v1/$function") {
                contentType(ContentType.Application.Json)
                header("x-app-secret", config.appSecret)
                backend.parentToken?.let { header("x-parent-token", it) }
                backend.adminToken?.let { header("x-admin-token", it) }
                setBody(req)
            }
        } catch (e: Exception) {
            throw BackendException(networkErrorMessage(e, config.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // Corps d'erreur facultatif : s'il est illisible, le message dépend du statut HTTP.
            val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            // The status is bound to code inside let; named arguments then pass the message and
            // the server's code.
            response.status.value.let { code ->
                if (body?.code == "bad_family_code") backend.onBadFamilyCode()
                if (body?.code in INACTIVE_CODES) backend.onFamilyInactive(body!!.code!!)
                if (body?.code == "ai_credit") AiCredit.paused = true
                throw BackendException(
                    message = body?.error ?: when (code) {
                        401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                        404 -> "Le serveur ne connaît pas cette fonction (${function}) : elle n'est peut-être pas déployée."
                        else -> if (code >= 500) "Le serveur ne répond pas ($code). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)." else "Erreur du serveur ($code)."
                    },
                    code = body?.code,
                )
            }
        }
        response.body<OkResponse>()
    }

    // Clears both tokens in memory only, without any server call. Later requests carry the app
    // secret alone until a new unlock.
    fun lockParent() {
        backend.parentToken = null
        backend.adminToken = null
    }

    /** Crée un partage sous le verrou et renvoie le code renvoyé par le serveur. */
    suspend fun createShare(kind: String, id: String, title: String, includePhotos: Boolean): String =
        mutex.withLock {
            // call applies the create_share reply while the mutex is held, and the share token is
            // then read from that reply. A reply without a token throws after its state was
            // already applied.
            call(
                ApiRequest("create_share", kind = kind, id = id, title = title, includePhotos = includePhotos)
            ).shareToken ?: throw BackendException("Le serveur n'a pas renvoyé de code.")
        }

    /** Appel backend ; applique le RemoteState renvoyé par le serveur. */
    private suspend fun call(req: ApiRequest): RemoteState {
        // Sends req to the api function, applies the returned state and also returns it. It takes
        // no lock itself, so it can run inside a caller's locked block.
        val cfg = backend.configProvider.invoke()
        if (!cfg.isConfigured) throw BackendException("Le serveur n'est pas configuré.")

        val resp = try {
            backend.client.post("${cfg.supabaseUrl.trimEnd('/')}/functions/v1/api") {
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
            // Same error path as elsewhere, with AiCredit.setPaused(true) used to pause instead of
            // assigning paused.
            val eb = runCatching { resp.body<ErrorBodyPublic>() }.getOrNull()
            val status = resp.status.value
            if (eb?.code == "bad_family_code") backend.onBadFamilyCode.invoke()
            if (eb?.code in INACTIVE_CODES) backend.onFamilyInactive.invoke(eb!!.code!!)
            if (eb?.code == "ai_credit") AiCredit.setPaused(true)
            // Message du serveur en priorité, sinon selon le statut HTTP.
            val msg = eb?.error ?: when (status) {
                401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                in 500..Int.MAX_VALUE -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une " +
                    "semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                else -> "Erreur du serveur ($status)."
            }
            throw BackendException(msg, eb?.code)
        }
        val state = resp.body<RemoteState>()
        // Applied before returning, so the caller sees local data already updated.
        apply(state)
        return state
    }

    // Revokes a share by its code with revoke_share and applies the reply, under the mutex.
    suspend fun revokeShare(code: String) {
        mutex.withLock {
            val request = ApiRequest(action = "revoke_share", code = code)
            val config = backend.configProvider()
            if (!config.isConfigured) {
                throw BackendException("Le serveur n'est pas configuré.")
            }
            // Seules les erreurs d'envoi sont traduites en message réseau.
            val response = try {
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
            if (response.status.isSuccess()) {
                val state = response.body<RemoteState>()
                apply(state)
            } else {
                // Corps d'erreur facultatif : illisible, il est ignoré.
                val err = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
                if (err?.code == "bad_family_code") {
                    backend.onBadFamilyCode()
                }
                if (err?.code in INACTIVE_CODES) {
                    backend.onFamilyInactive(err!!.code!!)
                }
                if (err?.code == "ai_credit") {
                    AiCredit.paused = true
                }
                val message = err?.error ?: when {
                    status == 401 -> "Accès refusé par le serveur : le code secret de l'application ne correspond plus."
                    status == 404 -> "Le serveur ne connaît pas cette fonction (api) : elle n'est peut-être pas déployée."
                    status >= 500 -> "Le serveur ne répond pas ($status). S'il est resté inactif plus d'une semaine, un parent doit le réactiver sur supabase.com (bouton « Restore project »)."
                    else -> "Erreur du serveur ($status)."
                }
                throw BackendException(message, err?.code)
            }
        }
    }

    /**
     * Imports [pkg] into [yearId], sends the merged subjects to the server, then uploads
     * the imported scans. @return the first imported id, or null if none.
     */
    suspend fun importShared(
        pkg: SharedPackage,
        yearId: String,
    ): String? =
        mutex.withLock {
            // Starts from the subjects already in the target year and folds each course of the
            // package into them in order, so a later course sees what earlier ones added.
            var subjects = Catalog.allSubjects.filter { it.yearId == yearId }
            // A set, so an id returned by several courses counts once.
            val importedIds = mutableSetOf<String>()
            val pending = mutableListOf<ImportedPhotos>()
            pkg.allCourses.forEach { course ->
                val (merged, ids, photos) = Sharing.merge(subjects, course, emptyList(), yearId)
                subjects = merged
                importedIds += ids
                pending += photos
            }
            val backend = this.backend
            // Only subjects whose id is among the imported ones pass the predicate to
            // upsertRequest.
            val request = upsertRequest(subjects) { importedIds.contains(it) }
            val config = backend.configProvider()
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
                val body = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
                val status = response.status.value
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
                throw BackendException(message, body?.code)
            }
            // State after the upsert; each scan upload below may replace it.
            var state = response.body<RemoteState>()
            // A failed scan upload keeps the last known state.
            for (p in pending) {
                // Each photo group is a separate import_scans request. A failing upload keeps the
                // previous state, and the loop moves on. Example: with three groups where the
                // second fails, the state from the third is kept.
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
                        // An error status here throws inside runCatching, which turns it into
                        // keeping the current state; the callbacks above it have already fired.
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
            // Applied once, after all uploads, with the last state obtained.
            apply(state)
            // mutableSetOf keeps insertion order, so this is the first id produced by the first
            // course that added anything. It is null when the package added nothing.
            importedIds.firstOrNull()
        }

    /** Pousse la progression de l'enfant en tâche de fond ; les erreurs sont ignorées. */
    fun pushProgressAsync(childId: String = family.currentChildId) {
        // Defaults to the current child; failures are swallowed.
        scope.launch { runCatching { pushProgress(childId) } }
    }

    @Throws(BackendException::class)
    private suspend fun pushProgress(childId: String) {
        // Sends the child's whole progress from its local store under the progress action. No
        // mutex is taken, which lets apply call this while the lock is held.
        val body = ApiRequest(action = "progress", childId = childId, data = family.repo(childId).progress)
        val cfg = backend.configProvider()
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
            throw BackendException(networkErrorMessage(e, cfg.supabaseUrl))
        }
        if (!response.status.isSuccess()) {
            // Le serveur renvoie un JSON { error, code? } : s'il est illisible, on se rabat sur le statut.
            val errorBody = runCatching { response.body<ErrorBodyPublic>() }.getOrNull()
            val status = response.status.value
            if (errorBody?.code == "bad_family_code") backend.onBadFamilyCode()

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
        // Only the shape of the reply is checked; nothing is applied.
        response.body<OkResponse>()
    }

    /**
     * Applique un état serveur en local :
     * - le catalogue (matières, séries, sujets, années) est remplacé tel quel ;
     * - les rattachements matière→enfant remplacent ceux en local ;
     * - la progression est **fusionnée** (pas écrasée), puis re-poussée si la fusion l'a modifiée.
     */
    private suspend fun apply(state: RemoteState) {
        // Catalog takes the subjects, scans, exams and years of the state together, then the
        // assignments and the family settings, each replacing the local values.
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
            // merge receives the child's server progress, or null when the state has none for that
            // child, and a true result triggers a push of that child's progress. Push failures are
            // swallowed, so one child does not stop the loop or the apply. The child list is read
            // after the members were replaced.
            if (family.repo(id).merge(remote)) runCatching { pushProgress(id) }
        }
        // Called last, once the catalogue, the family and the progress are all updated.
        onChanged()
    }

    /** Supprime une classe (année scolaire) ; [force] la supprime avec ses cours. */
    suspend fun deleteYear(id: String, force: Boolean = false) {
        // Like the other deletes: request and apply under the lock. Never called with the lock held.
        mutex.withLock {
            // Deletes a class with delete_year, sending force as given, through the backend's own
            // typed post helper, and applies the reply under the lock.
            val request = ApiRequest(action = "delete_year", id = id, force = force)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    /** Range une nouvelle leçon (fiche + exercices) selon [placement], comme extendLesson. Retourne
     *  l'id du thème de la leçon, pour naviguer dessus ; si [coverScanId] est fourni, lie la scan au
     *  cours via link_scan. */
    suspend fun saveLesson(
        placement: Placement, skill: Skill, theory: List<TheoryCard>, exercises: List<Exercise>, coverScanId: String?,
    ): String = mutex.withLock {
        // Catalog.withLesson places the new lesson according to placement and reports the tree
        // along with the theme, unit and lesson ids it used.
        val change = Catalog.withLesson(placement, skill, theory, exercises)
        // Unlike extendLesson, the upsert is always sent, even with empty theory and exercises;
        // only the lesson's theme passes the predicate.
        var last: RemoteState? = backend.post<ApiRequest, RemoteState?>("api", upsertRequest(change.tree) { it == change.themeId })
        if (coverScanId != null) {
            val request = ApiRequest(
                action = "link_scan", scanId = coverScanId, unitId = change.unitId, lessonId = change.lessonId,
            )
            // Linked after the upsert, using the unit and lesson ids chosen by withLesson. A
            // failure here throws after the upsert succeeded, and nothing is applied.
            last = backend.post<ApiRequest, RemoteState?>("api", request)
        }
        // Only the last reply is applied, and a null reply applies nothing.
        last?.let { apply(it) }
        change.themeId
    }

    /** Le serveur est-il configuré (adresse et secret) ? */
    val configured: Boolean get() = backend.configProvider().isConfigured

    /** Enregistre les sections masquées d'un parent. */
    suspend fun saveParentPrefs(memberId: String, hiddenSections: List<String>) {
        // An unknown member id does nothing. Otherwise the member is saved with the new hidden
        // sections, under the mutex that saveMember takes.
        family.members.find { it.id == memberId }?.let { saveMember(it.copy(hiddenSections = hiddenSections)) }
    }

    // Passes this repository to familyStatus and reads isAdmin from its result.
    suspend fun isAdmin(): Boolean = familyStatus(this).isAdmin

    /** Vérifie que le serveur répond et accepte le secret (auth_status). */
    suspend fun fetchSyncMeta(): AuthResponse = authStatus()

    /**
     * Enregistre cet appareil pour le déverrouillage par empreinte, une fois le parent connecté
     * (jeton parent déjà en main), et renvoie le jeton que [unlockDevice] acceptera.
     */
    suspend fun prepareDeviceUnlock(): String {
        // No password is sent; this relies on the parent token the backend already holds, and uses
        // a fixed device name.
        val auth = backend.post<ApiRequest, AuthResponse>(
            "api", ApiRequest(action = "register_device", deviceName = "Téléphone Android"),
        )
        // Unlike registerDevice, a reply without parentToken keeps the current one.
        auth.parentToken?.let { backend.parentToken = it }
        return auth.deviceToken ?: throw BackendException("Le serveur n'a pas renvoyé de jeton.")
    }

    /** Note d'un enfant à un contrôle de l'app ([day] n'est pas transmis : set_grade n'a pas de date). */
    suspend fun gradeExamNote(exam: Exam, childId: String, score: Double, max: Double, day: Long) {
        // day is not used; the grade is recorded through setGrade, with max as maxScore.
        setGrade(exam.id, childId, score, max)
    }

    /** Note libre : crée le contrôle puis enregistre la note de l'enfant. */
    suspend fun addToSeries(
        subjectId: String, label: String, score: Double, relatedExamId: String?, day: Long, childId: String, scale: Double,
    ) {
        // A new exam for one child, with no lessons; day serves both as the exam day and the
        // creation day.
        val exam = Exam(
            id = Catalog.newExamId(),
            subjectId = subjectId,
            title = label,
            day = day,
            lessonIds = emptyList(),
            createdDay = day,
            childIds = listOf(childId),
        )
        // Saved before the grade so the grade refers to an existing exam.
        saveExam(exam)
        // scale becomes maxScore. These are two separate locked calls, so when setGrade fails the
        // exam stays saved without a grade.
        setGrade(exam.id, childId, score, scale)
    }

    // Same answer as parentPasswordSet.
    suspend fun isParentPasswordActive(): Boolean = parentPasswordSet()

    // First-time setup, so no current password is sent.
    suspend fun setupParentPassword(pwd: String) = setParentPassword(pwd, null)

    /** Change le mot de passe parent ; renvoie true une fois accepté (un refus lève une exception). */
    suspend fun changeParentPassword(current: String, new: String): Boolean {
        // Any refusal throws from setParentPassword, so reaching the return means the change was
        // accepted.
        setParentPassword(new, current)
        return true
    }

}
