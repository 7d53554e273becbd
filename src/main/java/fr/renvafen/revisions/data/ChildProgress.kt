package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Progression d'un enfant : XP cumulée, série, meilleur score par leçon, historique.
 */
@Serializable
data class ChildProgress(
    val xp: Int = 0,
    val streak: Int = 0,
    val lastActiveDay: Long = -1,
    val lessons: Map<String, LessonProgress> = emptyMap(),
    val sessions: List<SessionRecord> = emptyList(),
    val cards: Map<String, CardState> = emptyMap(), // clé = "leçonId#…"
    /** Niveau de l'enfant (2 par défaut), avec l'instant de sa dernière mise à jour. */
    val level: Int = 2,
    val levelUpdatedAt: Long = 0,
    val resetAt: Map<String, Long> = emptyMap(), // leçonId (ou "*" pour toutes) → instant de reset
    /** Leçons dont la révision a été arrêtée, horodatées. */
    val reviewStoppedAt: Map<String, Long> = emptyMap(),
    /** Prochaine leçon demandée et son horodatage. */
    val nextLessonId: String? = null,
    val nextLessonAt: Long = 0,
    val nextLessonDueDay: Long? = null,
    /** Leçons sautées, horodatées. */
    val skippedLessons: Map<String, Long> = emptyMap(),
    /** Fermetures horodatées, par clé. */
    val weakClosedAt: Map<String, Long> = emptyMap()
) {
    /** `true` si la leçon a été sautée. */
    fun isSkipped(lessonId: String): Boolean = (skippedLessons[lessonId] ?: 0L) > 0L

    companion object {
        /** Reconstruit progressions + cartes depuis l'historique (anti-doublon par
         *  `(at, titre)` + seuil de reset). */
        fun fromSessions(
            sessions: List<SessionRecord>,
            cards: Map<String, CardState>,
            level: Int = 2,
            levelUpdatedAt: Long = 0,
            resetAt: Map<String, Long> = emptyMap(),
            reviewStoppedAt: Map<String, Long> = emptyMap(),
        ): ChildProgress {
            // Takes the later of the global reset and the lesson's reset, or 0 when there is none.
            fun cutoff(lessonId: String?): Long =
                maxOf(resetAt["*"] ?: 0L, lessonId?.let { resetAt[it] } ?: 0L)

            // Les cartes antérieures à un reset ou à l'arrêt de la révision sont oubliées.
            val kept = LinkedHashMap<String, CardState>()
            for ((key, card) in cards) {
                // A key without '#' is used whole as the lesson id.
                val lessonId = key.substringBefore('#')
                val cut = cutoff(lessonId)
                val stopMin = reviewStoppedAt[lessonId] ?: 0L
                val max = maxOf(cut, stopMin)
                // A card is dropped when its time is at or before the later of the reset cutoff
                // and the review stop. When neither is set (0), every card is kept.
                if (max != 0L && card.at <= max) continue
                kept[key] = card
            }
            // 1. Sessions : dédoublonnage par (atMillis, titre) en gardant la plus complète,
            //    filtre de reset, puis tri de la plus récente à la plus ancienne.
            val active = sessions.sortedByDescending { it.items.size }
                .distinctBy { it.atMillis to it.title }
                .filter { it.atMillis > cutoff(it.lessonId) }
                .sortedByDescending { it.atMillis }

            // 2. Streak : jours consécutifs à partir du plus récent.
            val days = active.map { it.day }.distinct().sortedDescending()
            var streak = if (days.isNotEmpty()) 1 else 0
            // Counts consecutive days back from the most recent one, whatever today is. For
            // example, days [10, 9, 7] give 2.
            while (streak < days.size && days[streak] == days[streak - 1] - 1) streak++

            // 3. Meilleur score par leçon : score des sessions de leçon + taux de réussite
            //    des items des sessions sans leçon.
            val scores = active.filter { it.lessonId != null }.map { it.lessonId!! to it.score }
            // Items with ok == null but passed stay in the divisor without counting as correct.
            // Integer division rounds down: 2 correct out of 3 gives 66. Lessons with no graded
            // item are skipped.
            val legacy = active.filter { it.lessonId == null && it.items.isNotEmpty() }
                .flatMap { rec ->
                    rec.items.filterNot { it.ok == null && !it.passed } // "vu seul" ≠ évalué
                        .groupBy { it.key.substringBefore('#') }
                        .filter { (l, it) -> rec.atMillis > cutoff(l) && it.any { i -> i.ok != null } }
                        .map { (l, it) -> l to (it.count { i -> i.ok == true } * 100 / it.size) }
                }
            // A lesson's count is the number of scores collected, one per lesson session plus one
            // per old session touching it.
            val lessons = (scores + legacy).groupBy({ it.first }, { it.second })
                .mapValues { (_, v) -> LessonProgress(v.max(), v.size) }

            // Fields that are not passed here (next lesson, skipped lessons, closures) go back to
            // their defaults. lastActiveDay is -1 when there are no sessions.
            return ChildProgress(
                xp = active.sumOf { it.xp },
                streak = streak,
                lastActiveDay = days.firstOrNull() ?: -1,
                lessons = lessons,
                sessions = active,
                cards = kept,
                level = level,
                levelUpdatedAt = levelUpdatedAt,
                resetAt = resetAt,
                reviewStoppedAt = reviewStoppedAt,
            )
        }
    }
}
