package fr.renvafen.revisions.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.model.variantRounds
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
    private val onChanged: () -> Unit = {}
) {
    private val scope = MainScope()
    private val mutex = Mutex()

    var status: SyncStatus by mutableStateOf<SyncStatus>(SyncStatus.Idle)
        private set

    private val variantRequests = mutableSetOf<String>()

    /** Rafraîchissement en arrière-plan (non bloquant). */
    fun refreshAsync() {
        scope.launch {
            // Each step is caught on its own, so a failed refresh still requests variants and no
            // exception escapes the coroutine.
            runCatching { refresh() }
            runCatching { requestVariantsIfNeeded() }
        }
    }

    /** Ids enfant pour le sync : tous les enfants, ou à défaut l'enfant courant. */
    private fun childIds(): List<String> {
        val all = family.children.map { it.id }
        // With no children listed, fall back to the current child, so the list is never empty.
        return all.ifEmpty { listOf(family.currentChildId) }
    }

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
                lesson.variantRounds() < AUTO_VARIANT_ROUNDS &&
                childIds().any { cid ->
                    family.repo(cid).isCompleted(lesson.id)
                }
        } ?: return
        // The id is recorded before the request, so a lesson whose request fails or throws is not
        // asked for again by this repository.
        variantRequests += target.id

        // The reply is decoded but not kept. A body that cannot be decoded throws before refresh
        // runs.
        backend.post<VariantRequest, OkResponse>("generate-variants", VariantRequest(target.id))

        refresh()
    }

    suspend fun mergeSubject(subjectId: String, intoId: String) {
        // The lock is held through the request and apply, so concurrent calls reach the server and
        // update local state one at a time, in order.
        mutex.withLock {
            val request = ApiRequest(action = "merge_subject", id = subjectId, intoId = intoId)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    // Moves the subject to the given year, or merges it into a same-named subject already there.
    suspend fun moveOrMergeSubject(subjectId: String, yearId: String) {
        // An unknown subject id does nothing.
        val s = Catalog.allSubjects.firstOrNull { it.id == subjectId } ?: return
        val existing = Catalog.allSubjects.firstOrNull {
            // Skips the subject itself, so it never merges into itself; name match ignores case.
            it.id != subjectId && it.yearId == yearId && it.name.equals(s.name, ignoreCase = true)
        }
        if (existing != null) mergeSubject(subjectId, existing.id)
        else setSubjectYear(subjectId, yearId)
    }

    /**
     * Demande au serveur de rétablir la variante enregistrée à [logIndex] pour la leçon
     * [lessonId], puis applique l'état renvoyé.
     */
    @Throws(BackendException::class)
    suspend fun restoreVariant(lessonId: String, logIndex: Int) {
        // Holding the lock across both the request and apply keeps another call sharing this mutex
        // from interleaving its state change with this one.
        mutex.withLock {
            val request = ApiRequest(action = "restore_variant", lessonId = lessonId, index = logIndex)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    /** Efface le journal des signalements d'une leçon, puis applique l'état renvoyé par le serveur. */
    suspend fun clearFlagLog(lessonId: String) {
        // Holding the lock across the request and apply keeps concurrent clears from applying
        // server states out of order.
        mutex.withLock {
            val request = ApiRequest(action = "clear_flag_log", lessonId = lessonId)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    suspend fun setRemoved(lessonId: String, index: Int, removed: Boolean): Unit = mutex.withLock {
        val req = ApiRequest(action = "remove_exercise", lessonId = lessonId, index = index, removed = removed)
        apply(backend.post<ApiRequest, RemoteState>("api", req))
    }

    /**
     * Signale ou retire un problème sur un exercice. Appelle la function « api » sur Supabase,
     * sous le mutex, puis applique l'état renvoyé par le serveur.
     */
    suspend fun setFlagged(lessonId: String, index: Int, flagged: Boolean, note: String? = null) {
        // The request and the apply both hold the lock, so concurrent calls never interleave and
        // states are applied in call order.
        mutex.withLock {
            val req = ApiRequest(action = "flag_exercise", lessonId = lessonId, index = index, flagged = flagged, note = note)
            apply(backend.post<ApiRequest, RemoteState>("api", req))
        }
    }

    fun flagExerciseAsync(lessonId: String, index: Int, note: String) {
        // Fire-and-forget: any failure from setFlagged is swallowed, so the caller never learns
        // whether the flag was saved.
        scope.launch { runCatching { setFlagged(lessonId, index, true, note) } }
    }

    /** Remplace un exercice par une nouvelle variante via l'Edge Function generate-variants. */
    suspend fun replaceExercise(lessonId: String, index: Int) {
        val request = VariantRequest(lessonId, replaceIndex = index)
        // Decoding the success body must succeed before refresh runs.
        backend.post<VariantRequest, OkResponse>("generate-variants", request)
        refresh()
    }

    /** Demande au serveur de créer des exercices pour les fiches données,
     *  puis resynchronise. */
    suspend fun addExercisesForCards(
        lessonId: String,
        cards: List<Int>,
        count: Int? = null,
    ) {
        val req = VariantRequest(
            lessonId,
            addForCards = cards,
            count = count,
        )
        // The success body is decoded before the refresh, so a malformed reply throws and the
        // refresh is skipped.
        backend.post<VariantRequest, OkResponse>("generate-variants", req)
        // On resynchronise pour que les nouveaux exercices rejoignent le pool local.
        refresh()
    }

    /**
     * Demande au serveur d'étiqueter les exercices d'un cours, puis rafraîchit les données.
     */
    suspend fun tagExercises(lessonId: String) {
        backend.post<SpeechRequest, OkResponse>("tag-exercises", SpeechRequest(lessonId))
        // Runs only when the call succeeded, since post throws on any failure.
        refresh()
    }

    suspend fun prepareSpeech(lessonId: String): List<TheoryCard> {
        val out = backend.post<SpeechRequest, SpeechResponse>("prepare-speech", SpeechRequest(lessonId = lessonId))
        // rafraîchit les données en arrière-plan
        refreshAsync()
        return out.theory
    }

    suspend fun newVariant(lessonId: String, index: Int): NewVariant {
        val req = VariantRequest(lessonId = lessonId, variantIndex = index)
        val body = backend.post<VariantRequest, VariantResponse>("generate-variants", req)
        // The refresh starts before the missing-exercise check, so it runs even when that check
        // throws.
        refreshAsync()
        return NewVariant(
            exercise = body.exercise ?: throw BackendException("Le serveur n'a pas renvoyé de question."),
            variant = body.variant ?: 0,
        )
    }

    fun removeVariantAsync(lessonId: String, index: Int, variant: Int, note: String?) {
        // Returns at once; the request runs later in the repository's scope.
        scope.launch {
            runCatching {
                // The mutex lets only one request from this repository run at a time, so a second
                // call waits until the first has finished or failed.
                mutex.withLock {
                    val request = ApiRequest(
                        "remove_variant",
                        lessonId = lessonId,
                        index = index,
                        variant = variant,
                        note = note,
                    )
                    apply(backend.post<ApiRequest, RemoteState>("api", request))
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
        val payload = VariantRequest(lessonId = lessonId, force = true)
        // The success body is decoded before refreshing, so an unexpected reply throws here and
        // refresh() is skipped.
        backend.post<VariantRequest, OkResponse>("generate-variants", payload)
        refresh()
    }

    @Throws(BackendException::class)
    suspend fun refresh() {
        // Envoie une requête à la fonction serveur « api » et renvoie l'état distant.
        suspend fun callApi(request: ApiRequest): RemoteState =
            backend.post<ApiRequest, RemoteState>("api", request)

        mutex.withLock {
            status = SyncStatus.Syncing
            try {
                var state = callApi(ApiRequest(action = "pull"))

                // Serveur vide : on y envoie le contenu local.
                val local = Catalog.localUserContent()
                if (state.subjects.isEmpty() && local.isNotEmpty()) {
                    state = callApi(upsertRequest(local))
                }

                // Aucun membre parent : on en crée un par défaut.
                if (state.members.none { !it.isChild }) {
                    state = callApi(
                        ApiRequest(
                            action = "upsert_member",
                            member = Member("parent-1", "parent", "Parent 1", "", 0),
                        )
                    )
                }

                apply(state)
                status = SyncStatus.Synced
            } catch (e: Exception) {
                status = SyncStatus.Offline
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
        val n = Catalog.lesson(lessonId)
        var last: RemoteState? = null
        if (extraTheory.isNotEmpty() || extraExercises.isNotEmpty()) {
            val base = Placement(
                n.subject.id, "", "", "",
                unitId = n.unit.id, newUnitNumber = 0, newSubjectUnitLabel = "",
                themeId = n.theme.id, newThemeName = "", newThemeEmoji = "",
                appendToLessonId = lessonId, lessonTitle = n.lesson.title,
            )
            val merged = Catalog.withLesson(base, n.lesson.skill, extraTheory, extraExercises)
            val request = upsertRequest(merged.tree) { it == n.theme.id }
            last = backend.post<ApiRequest, RemoteState?>("api", request)
        }
        if (coverScanId != null) {
            val request = ApiRequest(
                action = "link_scan", scanId = coverScanId, unitId = n.unit.id, lessonId = lessonId,
            )
            last = backend.post<ApiRequest, RemoteState?>("api", request)
        }
        last?.let { apply(it) }
        n.theme.id
    }

    /**
     * Renomme un objet via une requête `upsert` puis applique l'état distant
     * renvoyé. Un échec lève [BackendException].
     */
    @Throws(BackendException::class)
    suspend fun rename(kind: String, id: String, title: String, unitNumber: Int?, unitLabel: String?) {
        // The lock covers building the request, the call and applying the reply, so two renames
        // never interleave, and one cannot apply stale state over the other.
        mutex.withLock {
            val (body, touched) = Catalog.renamed(kind, id, title, unitNumber, unitLabel)
            // Only the themes listed in touched go into the upsert.
            val request = upsertRequest(body) { it in touched }
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    /** Met à jour la liste des élèves rattachés à une matière, puis aligne le cache. */
    suspend fun setSubjectChildren(subjectId: String, childIds: List<String>) {
        // The lock covers the request and the cache update, so concurrent mutations cannot
        // interleave, and a slow request blocks the next one.
        mutex.withLock {
            val (subjects, touched) = Catalog.withSubjectChildren(subjectId, childIds)
            // Only subjects in `touched` are sent, not the whole catalog.
            val body = upsertRequest(subjects) { it in touched }
            apply(backend.post<ApiRequest, RemoteState>("api", body))
        }
    }

    suspend fun deleteScanPage(path: String) {
        // The lock serializes this with other calls sharing the mutex, so the request and the
        // apply of its returned state never interleave with theirs.
        mutex.withLock {
            // Example: "scans/12.jpg" gives bucket "scans" and id 12; a name that isn't a number
            // returns here without contacting the server.
            val bucket = path.substringBefore('/')
            // The page id is the file name without its extension.
            val id = path.substringAfter('/').substringBefore('.').toIntOrNull() ?: return
            val request = ApiRequest("delete_scan_page", kind = bucket, id = id.toString())
            // On success the server's full state replaces local state.
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    /** Supprime l'élément distant, puis applique l'état renvoyé par le serveur. */
    suspend fun delete(kind: String, id: String) {
        // Holding the lock until the remote state is applied keeps calls sharing this mutex from
        // interleaving.
        mutex.withLock {
            val request = ApiRequest(action = "delete", kind = kind, id = id)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    suspend fun saveExam(exam: Exam) {
        // The lock runs one save at a time, so each returned state is applied in request order.
        mutex.withLock {
            val request = ApiRequest(action = "upsert_exam", exam = exam)
            val state = backend.post<ApiRequest, RemoteState>("api", request)
            // Applied while still holding the lock, so a later save cannot overtake it.
            apply(state)
        }
    }

    /** Supprime un examen côté serveur, puis recale l'état. */
    suspend fun deleteExam(id: String) {
        // The lock stays held through the request and the state update, so a concurrent call waits
        // until this server answer has been applied.
        mutex.withLock {
            val request = ApiRequest(action = "delete_exam", id = id)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    /** Records a grade for an exam of the given child and applies the state returned by the server. */
    @Throws(BackendException::class)
    suspend fun setGrade(examId: String, childId: String, score: Double?, maxScore: Double?) {
        mutex.withLock {
            val request = ApiRequest(
                action = "set_grade",
                childId = childId,
                examId = examId,
                score = score,
                maxScore = maxScore,
            )
            // Runs only on a success status, still under the lock.
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    suspend fun saveMember(member: Member) {
        // The lock covers the request and the state update, so two saves never interleave and each
        // response is applied whole, one after the other.
        mutex.withLock {
            val request = ApiRequest(action = "upsert_member", member = member)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    /** Supprime un membre côté serveur, puis applique l'état renvoyé. */
    suspend fun deleteMember(id: String) {
        // Holding the lock across both the request and apply() means concurrent calls run one at a
        // time, and each returned state is applied in order.
        mutex.withLock {
            val request = ApiRequest(action = "delete_member", id = id)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    // ── Réglages de la famille ──

    suspend fun saveFamilySettings(value: FamilySettings) = mutex.withLock {
        // The lock spans the request and apply, so concurrent saves reach the server and update
        // local state one at a time.
        val request = ApiRequest(action = "set_app_settings", appSettings = value)
        apply(backend.post<ApiRequest, RemoteState>("api", request))
    }

    suspend fun saveAssignment(assignment: Assignment) {
        // The lock covers both the request and apply, so replies are applied in the order the
        // writes were sent and an older state never overwrites a newer one.
        mutex.withLock {
            val request = ApiRequest("upsert_assignment", assignment = assignment)
            // Only reached on success; the full state replaces the local cache.
            val state: RemoteState = backend.post("api", request)
            apply(state)
        }
    }

    /**
     * Clôt une demande : le serveur renvoie l'état frais, appliqué aussitôt.
     */
    suspend fun closeAssignment(id: String) = mutex.withLock {
        val request = ApiRequest(action = "close_assignment", id = id)
        // State is applied while the lock is still held.
        apply(backend.post<ApiRequest, RemoteState>("api", request))
    }

    /** Rouvre une tâche et applique l'état renvoyé par le serveur. */
    suspend fun reopenAssignment(id: String, dueDay: Long?) {
        // The lock covers the request and the state update, so concurrent calls cannot apply
        // server states out of order.
        mutex.withLock {
            val request = ApiRequest(action = "reopen_assignment", id = id, dueDay = dueDay)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    // Sends the delete request under the mutex, applies the returned state on success,
    // and turns failures into BackendException.
    suspend fun deleteAssignment(id: String) {
        // Deletes are serialized so each returned state is applied in the order the requests were
        // made. The lock is not reentrant, so nothing inside may call back into this mutex.
        mutex.withLock {
            val request = ApiRequest(action = "delete_assignment", id = id)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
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
        // The local update runs first and regardless of the network outcome. An unknown id leaves
        // the list unchanged.
        Catalog.replaceAssignments(
            Catalog.assignments.map {
                if (it.id == id) it.copy(doneAtMillis = nowMillis, correct = correct, total = total) else it
            },
        )
        scope.launch {
            // Every failure in this block is swallowed, and the local completion set above is
            // never rolled back.
            runCatching {
                val request = ApiRequest(
                    action = "complete_assignment",
                    id = id,
                    correct = correct,
                    total = total,
                )
                // A success response that fails to decode as OkResponse is also swallowed.
                backend.post<ApiRequest, OkResponse>("api", request)
            }
        }
    }

    suspend fun setSubjectYear(subjectId: String, yearId: String) {
        // The lock makes concurrent calls run one at a time, so each response is applied before
        // the next change is built.
        mutex.withLock {
            val (subjects, changed) = Catalog.withSubjectYear(subjectId, yearId)
            val request = upsertRequest(subjects) { changed.contains(it) }
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    /**
     * Duplique une matière vers une autre année, puis applique l'état renvoyé
     * par le serveur.
     */
    @Throws(BackendException::class)
    suspend fun copySubject(subjectId: String, toYearId: String): Unit = mutex.withLock {
        val payload = ApiRequest(action = "copy_subject", id = subjectId, toYearId = toYearId)
        val state = backend.post<ApiRequest, RemoteState>("api", payload)
        apply(state)
    }

    /**
     * Enregistre une année scolaire (création ou modification) sur le serveur, sous verrou,
     * puis applique l'état renvoyé par le serveur. En cas d'échec, une BackendException est levée.
     */
    suspend fun saveYear(year: SchoolYear) = mutex.withLock {
        val req = ApiRequest(action = "upsert_year", year = year)
        apply(backend.post<ApiRequest, RemoteState>("api", req))
    }

    /** Place l'enfant dans l'année `yearId` et le retire des autres années non archivées. */
    suspend fun setChildYear(childId: String, yearId: String) {
        for (year in Catalog.years) {
            val next = when {
                // distinct() keeps a repeat call from adding the child twice.
                year.id == yearId -> (year.childIds + childId).distinct()
                year.archived -> year.childIds
                else -> year.childIds - childId
            }
            // A year is saved only when its child list actually changes.
            if (next != year.childIds) saveYear(year.copy(childIds = next))
        }
    }

    suspend fun assignClass(
        childId: String, yearName: String, grade: String, keepCourses: Boolean, shareWith: String? = null,
    ) {
        // Classe de cette année qui contient déjà l'enfant donné
        fun classOf(name: String, child: String): SchoolYear? =
            Catalog.years.firstOrNull { it.name == name && child in it.childIds }

        val full = classOf(yearName, childId)
        // With no class of this name yet, the new class goes one past the highest position
        // overall: positions 0..3 give 4, and an empty catalog gives 0. Otherwise it reuses the
        // highest position among same-name classes.
        val maxPos = Catalog.years.filter { it.name == yearName }.maxOfOrNull { it.position }
            ?: ((Catalog.years.maxOfOrNull { it.position } ?: -1) + 1)
        val shared = shareWith?.let { classOf(yearName, it) }
        when {
            // Aligner avec la fratrie : rejoindre sa classe
            shared != null -> {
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
                if (full.grade != grade) {
                    saveYear(full.copy(grade = grade))
                }
            }
            // cours à ne pas conserver : nouvelle classe pour l'enfant
            !keepCourses && Catalog.allSubjects.any { it.yearId == full.id } -> {
                saveYear(SchoolYear(Catalog.newYearId(), yearName, grade, listOf(childId), position = maxPos))
                saveYear(full.copy(childIds = full.childIds - childId))
            }
            // Classe partagée : l'enfant garde la classe, les autres passent dans une nouvelle
            else -> {
                // The child keeps the existing class id. The other children move to a new class
                // that keeps the old grade and position.
                saveYear(full.copy(grade = grade, childIds = listOf(childId)))
                saveYear(
                    SchoolYear(Catalog.newYearId(), yearName, full.grade, full.childIds - childId, position = full.position),
                )
            }
        }
        // The removals above can leave a class with no children.
        pruneEmptyClasses()
    }

    private fun findYearIncluding(name: String, key: String): SchoolYear? =
        Catalog.years.firstOrNull { it.name == name && it.includes(key) }

    /**
     * Lie / délie une jumelle (ou un jumeau). Lorsqu'on crée un lien, l'enfant
     * dont la classe compte le moins de matières reprend la classe de l'autre.
     */
    suspend fun setTwin(childId: String, twinId: String?) {
        val me = family.members.find { it.id == childId } ?: return
        // Setting the same twin again changes nothing.
        if (me.twinWith == twinId) return

        // Clears the old partner's back-link; with a null twinId this and the save below are the
        // whole unlink.
        me.twinWith?.let { oldId ->
            family.members.find { it.id == oldId }?.let {
                saveMember(it.copy(twinWith = null))
            }
        }

        saveMember(me.copy(twinWith = twinId))
        if (twinId == null) return

        val twin = family.members.find { it.id == twinId } ?: return
        // Unlinks the twin's former partner so every link stays one-to-one in both directions.
        twin.twinWith?.let { oldTwinOfTwin ->
            if (oldTwinOfTwin != childId) {
                family.members.find { it.id == oldTwinOfTwin }?.let {
                    saveMember(it.copy(twinWith = null))
                }
            }
        }
        saveMember(twin.copy(twinWith = childId))

        val nextMine = findCurrentYear(childId)
        val nextTwin = findCurrentYear(twinId)
        // On a tie the child takes the twin's class. A missing year counts as -1, so whoever has
        // none adopts the other's year; if neither has one, nothing is assigned.
        if (nextTwin == null || countCourses(nextTwin) < countCourses(nextMine)) {
            nextMine?.let { assignClass(twinId, it.name, it.grade, false, childId) }
        } else {
            nextTwin.let { assignClass(childId, it.name, it.grade, false, twinId) }
        }
    }

    private fun findCurrentYear(childId: String): SchoolYear? {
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
        // Each delete failure is swallowed, so remaining orphan years still get removed.
        orphanYears.forEach { runCatching { deleteYear(it.id) } }
    }

    /**
     * Envoie l'action au serveur et applique l'état résultant.
     */
    suspend fun copyYear(fromYearId: String, toYearId: String) {
        // The lock stays held through the request and `apply`, so a second call waits until the
        // first result has been applied, and states are applied in call order.
        mutex.withLock {
            val request = ApiRequest(action = "copy_year", fromYearId = fromYearId, toYearId = toYearId)
            apply(backend.post<ApiRequest, RemoteState>("api", request))
        }
    }

    suspend fun parentPasswordSet(): Boolean = authStatus().passwordSet

    suspend fun authStatus(): AuthResponse =
        backend.post<ApiRequest, AuthResponse>("api", ApiRequest("auth_status"))

    /** Vérifie le mot de passe parent et mémorise le jeton obtenu. */
    suspend fun unlockParent(password: String) {
        val request = ApiRequest(action = "verify_parent", password = password)
        // Any tokens already held are sent along with the password check.
        val res = backend.post<ApiRequest, AuthResponse>("api", request)
        backend.parentToken = res.parentToken
    }

    // Changes the parent password on the server and keeps the parent token it returns.
    suspend fun setParentPassword(newPassword: String, currentPassword: String?) {
        val body = ApiRequest(
            action = "set_parent_password",
            currentPassword = currentPassword,
            newPassword = newPassword,
        )
        val res = backend.post<ApiRequest, AuthResponse>("api", body)
        // Replaces whichever parent token was sent in the request header.
        backend.parentToken = res.parentToken
    }

    /** Demande au serveur un nouveau code famille (POST /api) et le renvoie. */
    suspend fun changeFamilyCode(): String {
        val response = backend.post<ApiRequest, AuthResponse>("api", ApiRequest("change_family_code"))
        // A success status without familyCode is still a failure.
        return response.familyCode
            ?: throw BackendException("Le serveur n'a pas renvoyé de code.")
    }

    /**
     * Enregistre l'appareil auprès du serveur avec le mot de passe : met à jour le jeton
     * parent et renvoie le jeton du nouvel appareil.
     */
    suspend fun registerDevice(password: String, deviceName: String?): String {
        val request = ApiRequest(
            action = "register_device",
            password = password,
            deviceName = deviceName,
        )
        // Les appels transitent par l'Edge Function unique `api`, protégée par le secret d'application.
        val auth = backend.post<ApiRequest, AuthResponse>("api", request)
        // The parent token is replaced before the device token is checked, so it is updated even
        // when this call then throws.
        backend.parentToken = auth.parentToken
        return auth.deviceToken ?: throw BackendException("Le serveur n'a pas renvoyé de jeton.")
    }

    /** Déverrouille l'appareil désigné par son jeton et conserve le jeton parent renvoyé. */
    suspend fun unlockDevice(deviceToken: String) {
        val response = backend.post<ApiRequest, AuthResponse>("api", ApiRequest(action = "unlock_device", deviceToken = deviceToken))
        // Overwrites the stored token, so every later call sends it as x-parent-token.
        backend.parentToken = response.parentToken
    }

    /**
     * Appelle la fonction Supabase `api` pour révoquer un appareil. Les erreurs
     * réseau et HTTP sont remontées sous forme de [BackendException].
     */
    suspend fun revokeDevice(deviceToken: String) {
        val req = ApiRequest("revoke_device", deviceToken = deviceToken)
        backend.post<ApiRequest, OkResponse>("api", req)
    }

    fun lockParent() {
        backend.parentToken = null
        backend.adminToken = null
    }

    /** Crée un partage sous le verrou et renvoie le code renvoyé par le serveur. */
    suspend fun createShare(kind: String, id: String, title: String, includePhotos: Boolean): String =
        mutex.withLock {
            val state = backend.post<ApiRequest, RemoteState>(
                "api", ApiRequest("create_share", kind = kind, id = id, title = title, includePhotos = includePhotos),
            )
            // Server state is applied only after a successful response, before its code is read.
            apply(state)
            state.shareToken ?: throw BackendException("Le serveur n'a pas renvoyé de code.")
        }

    /**
     * Sends "revoke_share" with the code and applies the state the server returns; every failure
     * surfaces as a BackendException.
     */
    suspend fun revokeShare(code: String) {
        // The lock also covers applying the returned state, so applying one reply never overlaps
        // another exchange.
        mutex.withLock {
            val request = ApiRequest(action = "revoke_share", code = code)
            val state = backend.post<ApiRequest, RemoteState>("api", request)
            apply(state)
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
            var subjects = Catalog.allSubjects.filter { it.yearId == yearId }
            val importedIds = mutableSetOf<String>()
            val pending = mutableListOf<ImportedPhotos>()
            // Each course merges into the running result, so later courses see subjects created by
            // earlier ones in the same package.
            pkg.allCourses.forEach { course ->
                val (merged, ids, photos) = Sharing.merge(subjects, course, emptyList(), yearId)
                subjects = merged
                importedIds += ids
                pending += photos
            }
            // Only ids produced by this import are flagged, so existing subjects in the year are
            // sent unflagged.
            val request = upsertRequest(subjects) { importedIds.contains(it) }
            // Throwing here skips the scans and apply, so the local catalog keeps its
            // pre-import state.
            var state = backend.post<ApiRequest, RemoteState>("api", request)
            // A failed scan upload keeps the last known state.
            for (p in pending) {
                // A failure is swallowed and the loop moves on, so later scans are still tried;
                // error callbacks inside have already fired.
                state =
                    runCatching {
                        val scanRequest =
                            ApiRequest(action = "import_scans", unitId = p.unitId, lessonId = p.lessonId, photos = p.photos)
                        backend.post<ApiRequest, RemoteState>("api", scanRequest)
                    }.getOrDefault(state)
            }
            // Applied once, with the state from the last successful call, while still holding the
            // lock.
            apply(state)
            // The set keeps insertion order, so this is the first id produced by the earliest
            // course that yielded any.
            importedIds.firstOrNull()
        }

    /** Pousse la progression de l'enfant en tâche de fond ; les erreurs sont ignorées. */
    fun pushProgressAsync(childId: String = family.currentChildId) {
        // Runs detached: the caller gets no result, and runCatching keeps a failure from reaching
        // the scope.
        scope.launch { runCatching { pushProgress(childId) } }
    }

    @Throws(BackendException::class)
    private suspend fun pushProgress(childId: String) {
        val body = ApiRequest(action = "progress", childId = childId, data = family.repo(childId).progress)
        // The body is still decoded, so a success reply that isn't an OkResponse throws.
        backend.post<ApiRequest, OkResponse>("api", body)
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

    /** Supprime une classe (année scolaire) ; [force] la supprime avec ses cours. */
    suspend fun deleteYear(id: String, force: Boolean = false) {
        // Like the other deletes: request and apply under the lock. Never called with the lock held.
        mutex.withLock {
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
        val ch = Catalog.withLesson(placement, skill, theory, exercises)
        var last: RemoteState? = backend.post<ApiRequest, RemoteState?>("api", upsertRequest(ch.tree) { it == ch.themeId })
        if (coverScanId != null) {
            val request = ApiRequest(
                action = "link_scan", scanId = coverScanId, unitId = ch.unitId, lessonId = ch.lessonId,
            )
            last = backend.post<ApiRequest, RemoteState?>("api", request)
        }
        last?.let { apply(it) }
        ch.themeId
    }

    /** Le serveur est-il configuré (adresse et secret) ? */
    val configured: Boolean get() = backend.configProvider().isConfigured

    /** Enregistre les sections masquées d'un parent. */
    suspend fun saveParentPrefs(memberId: String, hiddenSections: List<String>) {
        family.members.find { it.id == memberId }?.let { saveMember(it.copy(hiddenSections = hiddenSections)) }
    }

    suspend fun isAdmin(): Boolean = familyStatus().isAdmin

    /** Vérifie que le serveur répond et accepte le secret (auth_status). */
    suspend fun fetchSyncMeta(): AuthResponse = authStatus()

    /**
     * Enregistre cet appareil pour le déverrouillage par empreinte, une fois le parent connecté
     * (jeton parent déjà en main), et renvoie le jeton que [unlockDevice] acceptera.
     */
    suspend fun prepareDeviceUnlock(): String {
        val auth = backend.post<ApiRequest, AuthResponse>(
            "api", ApiRequest(action = "register_device", deviceName = "Téléphone Android"),
        )
        auth.parentToken?.let { backend.parentToken = it }
        return auth.deviceToken ?: throw BackendException("Le serveur n'a pas renvoyé de jeton.")
    }

    /** Note d'un enfant à un contrôle de l'app ([day] n'est pas transmis : set_grade n'a pas de date). */
    suspend fun gradeExamNote(exam: Exam, childId: String, score: Double, max: Double, day: Long) {
        setGrade(exam.id, childId, score, max)
    }

    /** Note libre : crée le contrôle puis enregistre la note de l'enfant. */
    suspend fun addToSeries(
        subjectId: String, label: String, score: Double, relatedExamId: String?, day: Long, childId: String, scale: Double,
    ) {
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
        setGrade(exam.id, childId, score, scale)
    }

    suspend fun isParentPasswordActive(): Boolean = parentPasswordSet()

    suspend fun setupParentPassword(pwd: String) = setParentPassword(pwd, null)

    /** Change le mot de passe parent ; renvoie true une fois accepté (un refus lève une exception). */
    suspend fun changeParentPassword(current: String, new: String): Boolean {
        setParentPassword(new, current)
        return true
    }

}
