package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Résumé d'une session terminée.
 *
 * @property lessonId identifiant de la leçon, ou null.
 * @property examId identifiant de l'examen, ou null.
 * @property assignmentId identifiant du devoir assigné, ou null.
 * @property items détail des éléments de la session.
 */
@Serializable
data class SessionRecord(
    val atMillis: Long,
    val day: Long,
    val title: String,
    val lessonId: String? = null,
    val correct: Int,
    val total: Int,
    val durationSec: Int,
    val xp: Int,
    val examId: String? = null,
    val items: List<SessionItem> = emptyList(),
    val assignmentId: String? = null,
) {
    /**
     * An empty session scores 100; integer division rounds down, so 2 correct out of 3 gives 66.
     */
    val score: Int get() = if (total == 0) 100 else correct * 100 / total
}
