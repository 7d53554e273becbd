package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * « Devoir » : un contrôle ciblé que la famille pose à un enfant sur une poignée de leçons
 * (note = motif libre).
 */
@Serializable
data class Assignment(
    val id: String,
    val childId: String,
    val title: String,
    val lessonIds: List<String>,
    val note: String = "",
    val createdBy: String = "",
    val createdDay: Long = 0L,
    val dueDay: Long? = null,
    /** Rempli à la fin du contrôle. */
    val doneAtMillis: Long? = null,
    val correct: Int? = null,
    val total: Int? = null,
    /** Construction modulaire du devoir : lessonId -> indices sélectionnés. */
    val parts: Map<String, List<Int>> = emptyMap(),
    /** Rempli quand le devoir est clos. */
    val closedAtMillis: Long? = null,
) {
    /**
     * Done depends only on doneAtMillis, never on correct or total.
     */
    val isDone get() = doneAtMillis != null
    /** Devoir déjà clos. */
    val isClosed get() = closedAtMillis != null

    /**
     * Sorting comes before take and shuffling after it, so the shuffle only reorders the chosen 15
     * and never swaps a due exercise for a lower-ranked one; with fewer exercises, all are kept.
     */
    companion object {
        /** Taille de séance d'un devoir : 15 questions. */
        const val SESSION_SIZE = 15

        /**
         * Sélection des questions d'un devoir pour un enfant : parmi les exercices des leçons,
         * ceux de son niveau, les dus d'abord, puis les nouveaux, puis les autres ;
         * limité à [SESSION_SIZE] puis mélangé.
         */
        fun session(assignment: Assignment, progress: ChildProgress, today: Long): List<KeyedExercise> =
            ReviewPlanner.forLevel(ReviewPlanner.keyedExercises(Catalog.allSubjects, assignment.lessonIds, assignment.parts), progress.level)
                // Dus → nouveaux → autres ; à rang égal, la boîte la plus basse d'abord.
                .sortedWith(compareBy({
                    val c = progress.cards[it.key]
                    when {
                        // An exercise with no card in progress counts as new (rank 1); this test
                        // must come first because isDue needs an existing card.
                        c == null -> 1
                        ReviewPlanner.isDue(c, today) -> 0
                        else -> 2
                    }
                }, { progress.cards[it.key]?.box ?: 0 }))
                .take(SESSION_SIZE)
                .shuffled()
    }
}
