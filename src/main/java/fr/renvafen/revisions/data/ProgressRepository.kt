/*
 * Keeps one child's progress in Compose observable state and mirrors each change as JSON in the
 * key-value store, under a key built from childId. Loading decodes the stored JSON and rebuilds
 * the per-lesson stats through ChildProgress.fromSessions; a missing or unreadable entry yields a
 * default ChildProgress. Every mutation builds a new ChildProgress and hands it to save. Methods
 * that touch sessions, cards, resets or review stops rebuild through fromSessions and then copy
 * the planning, skip and weak-closure fields over from the current value. merge combines a remote
 * copy field by field and reports whether the remote copy differs from the result.
 */
package fr.renvafen.revisions.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.renvafen.revisions.platform.AppClock
import fr.renvafen.revisions.platform.KeyValueStore
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.abs

/**
 * Progression d'un enfant, persistée dans le stockage clé-valeur local.
 */
class ProgressRepository(
    private val store: KeyValueStore,
    private val clock: AppClock,
    val childId: String = "child-1",
) {
    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode instead of failing
     * into the default.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val key get() = "progress_$childId"

    /**
     * runCatching turns a decoding failure into null, so corrupted JSON and a missing key both end
     * in an empty ChildProgress().
     */
    private fun load(): ChildProgress = store.getString(key)
        ?.let { runCatching { json.decodeFromString<ChildProgress>(it) }.getOrNull() }
        ?.let { saved ->
            // Les progrès par leçon ne sont pas repris tels quels : ils sont
            // recalculés à partir des sessions et des cartes enregistrées.
            saved.copy(lessons = ChildProgress.fromSessions(
                saved.sessions,
                saved.cards,
                saved.level,
                saved.levelUpdatedAt,
                saved.resetAt,
                saved.reviewStoppedAt,
            ).lessons)
        }
        ?: ChildProgress()

    /**
     * Observable state, so Compose readers recompose on each change; within this class it is only
     * assigned in save.
     */
    var progress: ChildProgress by mutableStateOf(load())
        private set

    private fun save(value: ChildProgress) {
        progress = value
        // The in-memory state is set before the write, so the UI reflects the change even if
        // persisting follows later in the call.
        store.putString(key, json.encodeToString(value))
    }

    /** Streak effectif : conservé seulement si actif aujourd'hui ou hier. */
    fun currentStreak(): Int {
        val today = clock.todayEpochDay()
        // Example: with today = 100, lastActiveDay 99 keeps the stored streak, while 98 gives 0.
        return if (progress.lastActiveDay >= today - 1) progress.streak else 0
    }

    /**
     * Prochaine leçon : celle choisie, tant qu'aucune session ne l'a suivie
     * depuis ce choix ; sinon la première ni terminée ni ignorée.
     */
    fun nextLesson(lessons: List<LessonRef>): LessonRef? {
        // A stored id that no longer matches any entry in lessons gives null here, which falls
        // through to the first open lesson.
        val planned = progress.nextLessonId?.let { id ->
            lessons.firstOrNull { it.lesson.id == id }
        }
        // True once a session for the planned lesson is later than the moment it was chosen, which
        // drops the plan in favour of the first lesson neither completed nor skipped.
        val stillDue = planned != null && progress.sessions.any {
            it.lessonId == planned.lesson.id && it.atMillis > progress.nextLessonAt
        }
        return (planned?.takeUnless { stillDue }
            ?: lessons.firstOrNull { !isCompleted(it.lesson.id) && !progress.isSkipped(it.lesson.id) })
    }

    /** Passe la prochaine fiche (elle reste disponible hors suggestion). */
    fun skipLesson(lessonId: String) {
        val now = clock.nowMillis()
        val wasPlanned = progress.nextLessonId == lessonId
        // nextLessonAt is stamped even when another lesson was skipped, so merge treats this as
        // the newest planning change.
        save(progress.copy(
            nextLessonId = if (wasPlanned) null else progress.nextLessonId,
            nextLessonAt = now,
            nextLessonDueDay = if (wasPlanned) null else progress.nextLessonDueDay,
            skippedLessons = progress.skippedLessons + (lessonId to now),
        ))
    }

    /**
     * Choisit explicitement la prochaine fiche. Choisir une fiche ignorée la
     * réhabilite : son horodatage d'ignorance est enregistré en négatif.
     */
    fun chooseNextLesson(lessonId: String?) {
        val now = clock.nowMillis()
        val restored = lessonId != null && progress.isSkipped(lessonId)
        // A restored lesson keeps its entry with a negative time, so merge, which compares
        // absolute values, still lets the most recent skip or restore win.
        save(progress.copy(
            nextLessonId = lessonId,
            nextLessonAt = now,
            nextLessonDueDay = null,
            skippedLessons = if (restored) progress.skippedLessons + (lessonId to -now)
                else progress.skippedLessons,
        ))
    }

    /** Suggère une reprise à une date donnée sans modifier le rythme réel
     * d'entraînement (streak). [dueDay] = null en retire la planification. */
    fun setNextLessonDue(lessonId: String, dueDay: Long?) {
        // Le fil des sessions et les scores ne changent pas.
        save(if (dueDay == null)
            progress.copy(nextLessonAt = clock.nowMillis(), nextLessonDueDay = null)
            else progress.copy(
                nextLessonId = lessonId,
                nextLessonAt = clock.nowMillis(),
                nextLessonDueDay = dueDay,
            ))
    }

    fun nextLessonDue(lessons: List<LessonRef>): Long? =
        progress.nextLessonDueDay?.takeIf {
            // The due day is only reported while nextLesson resolves to the stored planned id;
            // otherwise it is hidden but kept.
            nextLesson(lessons)?.lesson?.id == progress.nextLessonId
        }

    fun isCompleted(lessonId: String) = (progress.lessons[lessonId]?.completions ?: 0) > 0

    /**
     * Lessons with no completion report null rather than a stale best score.
     */
    fun bestScore(lessonId: String): Int? =
        progress.lessons[lessonId]?.takeIf { it.completions > 0 }?.bestScore

    /** Récompense : 5 ⭐ pour une session libre, 10 ⭐ pour une leçon ou un
     * examen, plus 1 ⭐ par bonne réponse. */
    fun recordSession(
        title: String,
        lessonId: String?,
        correct: Int,
        total: Int,
        durationSec: Int,
        results: List<Pair<String, Boolean>> = emptyList(),
        examId: String? = null,
        items: List<SessionItem> = emptyList(),
        assignmentId: String? = null,
    ): Int {
        val today = clock.todayEpochDay()
        val freeSession = lessonId == null && examId == null
        // Example: a free session with 7 correct earns 5 + 7 = 12, a lesson or exam with 7 correct
        // earns 17.
        val earned = (if (freeSession) 5 else 10) + correct
        val record = SessionRecord(
            clock.nowMillis(), today, title, lessonId, correct, total, durationSec,
            earned, examId, items, assignmentId,
        )
        val cards = progress.cards.toMutableMap()
        results.forEach { (cardLessonId, isCorrect) ->
            val state = cards[cardLessonId]
            // Boxes run from 1 to 5: a correct answer moves up one (an unseen card goes to 2, box
            // 5 stays at 5) and a wrong one falls back to 1.
            val box = if (isCorrect) ((state?.box ?: 1) + 1).coerceAtMost(5) else 1
            cards[cardLessonId] = CardState(box, today, clock.nowMillis())
        }
        // The new record is placed ahead of the older sessions before the lesson stats are rebuilt
        // from the full list.
        save(ChildProgress.fromSessions(
            listOf(record) + progress.sessions, cards, progress.level, progress.levelUpdatedAt,
            progress.resetAt, progress.reviewStoppedAt,
        ).copy(
            nextLessonId = progress.nextLessonId,
            nextLessonAt = progress.nextLessonAt,
            nextLessonDueDay = progress.nextLessonDueDay,
            skippedLessons = progress.skippedLessons,
            weakClosedAt = progress.weakClosedAt,
        ))
        // Returns the stars computed above so the caller can show the reward.
        return earned
    }

    /** Réinitialisation des leçons données, ou de toutes si [lessonIds] est null. */
    fun reset(lessonIds: Set<String>?) {
        val now = clock.nowMillis()
        // Null means every lesson: a single "*" mark is stored with the current time.
        val resetMarks = lessonIds?.associateWith { now } ?: mapOf("*" to now)
        save(ChildProgress.fromSessions(
            progress.sessions, progress.cards, progress.level, progress.levelUpdatedAt,
            progress.resetAt + resetMarks, progress.reviewStoppedAt,
        ).copy(
            nextLessonId = progress.nextLessonId,
            nextLessonAt = progress.nextLessonAt,
            nextLessonDueDay = progress.nextLessonDueDay,
            skippedLessons = progress.skippedLessons,
            weakClosedAt = progress.weakClosedAt,
        ))
    }

    /** Reporte la prochaine révision d'une fiche à aujourd'hui + [days] jours.
     * Les sessions restent intactes. */
    fun postponeReview(lessonId: String, days: Int) {
        val today = clock.todayEpochDay()
        val now = clock.nowMillis()
        // Card ids match either exactly or by the part before '#', so every card of the lesson is
        // moved.
        val cards = progress.cards.mapValues { (id, state) ->
            if (id.substringBefore('#') != lessonId) state else {
                // Chooses lastDay so that lastDay plus the box interval lands on today + days;
                // with today 100, days 3 and an interval of 4, lastDay becomes 99.
                val target = today + days - ReviewPlanner.intervalFor(state.box)
                // A card is only pushed later, never earlier: a target at or before the current
                // lastDay leaves the card as it is.
                if (target > state.lastDay) state.copy(lastDay = target, at = now) else state
            }
        }
        save(ChildProgress.fromSessions(
            progress.sessions, cards, progress.level, progress.levelUpdatedAt,
            progress.resetAt, progress.reviewStoppedAt,
        ).copy(
            nextLessonId = progress.nextLessonId,
            nextLessonAt = progress.nextLessonAt,
            nextLessonDueDay = progress.nextLessonDueDay,
            skippedLessons = progress.skippedLessons,
            weakClosedAt = progress.weakClosedAt,
        ))
    }

    /** Reporte de [days] jours toutes les révisions actuellement dues. */
    fun postponeDueReviews(days: Int) {
        val today = clock.todayEpochDay()
        val now = clock.nowMillis()
        // Unlike postponeReview there is no guard against moving lastDay, and every card key is
        // considered, whatever its lesson.
        val cards = progress.cards.mapValues { (_, state) ->
            if (!ReviewPlanner.isDue(state, today)) state else {
                state.copy(
                    lastDay = today + days - ReviewPlanner.intervalFor(state.box),
                    at = now,
                )
            }
        }
        save(ChildProgress.fromSessions(
            progress.sessions, cards, progress.level, progress.levelUpdatedAt,
            progress.resetAt, progress.reviewStoppedAt,
        ).copy(
            nextLessonId = progress.nextLessonId,
            nextLessonAt = progress.nextLessonAt,
            nextLessonDueDay = progress.nextLessonDueDay,
            skippedLessons = progress.skippedLessons,
            weakClosedAt = progress.weakClosedAt,
        ))
    }

    /** Arrête durablement les révisions d'une fiche sans altérer son score. */
    fun stopReview(lessonId: String) {
        // The stop time is added to the map; an earlier stop for the same lesson is replaced by
        // the new time.
        save(ChildProgress.fromSessions(
            progress.sessions, progress.cards, progress.level, progress.levelUpdatedAt,
            progress.resetAt, progress.reviewStoppedAt + (lessonId to clock.nowMillis()),
        ).copy(
            nextLessonId = progress.nextLessonId,
            nextLessonAt = progress.nextLessonAt,
            nextLessonDueDay = progress.nextLessonDueDay,
            skippedLessons = progress.skippedLessons,
            weakClosedAt = progress.weakClosedAt,
        ))
    }

    /** Marque les difficultés d'une fiche comme closes à l'instant présent. */
    fun closeWeak(lessonId: String) =
        save(progress.copy(weakClosedAt = progress.weakClosedAt + (lessonId to clock.nowMillis())))

    /**
     * Out-of-range levels are clamped, e.g. 0 becomes 1 and 7 becomes 3, and the timestamp lets
     * merge pick the newer level.
     */
    fun setLevel(level: Int) =
        save(progress.copy(level = level.coerceIn(1, 3), levelUpdatedAt = clock.nowMillis()))

    /**
     * Fusionne la progression distante : cartes par dernière révision, niveau
     * et planification selon l'horodatage le plus récent, marques par maximum.
     * Renvoie true si le distant doit être réécrit.
     */
    fun merge(remote: ChildProgress?): Boolean {
        val remoteSessions = remote?.sessions ?: emptyList()
        val remoteCards = remote?.cards ?: emptyMap()
        // When both sides hold a card, the one with the later lastDay wins; on equal days maxBy
        // keeps the local one, which comes first in the list.
        val mergedCards = (progress.cards.keys + remoteCards.keys).associateWith { id ->
            listOfNotNull(progress.cards[id], remoteCards[id]).maxBy { it.lastDay }
        }
        // Strictly newer remote data wins; on equal timestamps the local level is kept. The
        // planning choice below follows the same rule.
        val levelSource =
            if (remote != null && remote.levelUpdatedAt > progress.levelUpdatedAt) remote else progress
        val remoteResets = remote?.resetAt ?: emptyMap()
        // Reset marks keep the latest time per id; a side without the id counts as 0.
        val mergedResets = (progress.resetAt.keys + remoteResets.keys).associateWith { id ->
            maxOf(progress.resetAt[id] ?: 0L, remoteResets[id] ?: 0L)
        }
        val remoteReviewStops = remote?.reviewStoppedAt ?: emptyMap()
        val mergedReviewStops = (progress.reviewStoppedAt.keys + remoteReviewStops.keys)
            .associateWith { id ->
                maxOf(progress.reviewStoppedAt[id] ?: 0L, remoteReviewStops[id] ?: 0L)
            }
        val planningSource =
            if (remote != null && remote.nextLessonAt > progress.nextLessonAt) remote else progress
        val remoteSkips = remote?.skippedLessons ?: emptyMap()
        // Example: local skip at 500 and remote restore at -800 give -800, since 800 is the larger
        // absolute value.
        val mergedSkips = (progress.skippedLessons.keys + remoteSkips.keys).associateWith { id ->
            listOfNotNull(progress.skippedLessons[id], remoteSkips[id]).maxBy { abs(it) }
        }
        val remoteWeakStops = remote?.weakClosedAt ?: emptyMap()
        val mergedWeakStops = (progress.weakClosedAt.keys + remoteWeakStops.keys)
            .associateWith { id ->
                maxOf(progress.weakClosedAt[id] ?: 0L, remoteWeakStops[id] ?: 0L)
            }
        // Sessions are concatenated as they are; the rebuilt list is then compared against the
        // remote count.
        val merged = ChildProgress.fromSessions(
            progress.sessions + remoteSessions, mergedCards, levelSource.level,
            levelSource.levelUpdatedAt, mergedResets, mergedReviewStops,
        ).copy(
            nextLessonId = planningSource.nextLessonId,
            nextLessonAt = planningSource.nextLessonAt,
            nextLessonDueDay = planningSource.nextLessonDueDay,
            skippedLessons = mergedSkips,
            weakClosedAt = mergedWeakStops,
        )
        save(merged)
        // Remote sessions are counted once per (atMillis, title) pair; example: 3 distinct remote
        // sessions against 4 merged means local holds one the remote lacks.
        val sessionsGrew = merged.sessions.size > remoteSessions.distinctBy { it.atMillis to it.title }.size
        // With a null remote, timestamps compare against 0 and the maps against empty ones, so any
        // local data asks for a rewrite.
        return sessionsGrew ||
            merged.cards != remoteCards ||
            merged.levelUpdatedAt != (remote?.levelUpdatedAt ?: 0L) ||
            mergedResets != remoteResets ||
            mergedReviewStops != remoteReviewStops ||
            merged.nextLessonAt != (remote?.nextLessonAt ?: 0L) ||
            mergedSkips != remoteSkips ||
            mergedWeakStops != remoteWeakStops
    }
}
