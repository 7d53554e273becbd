package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Snapshot sérialisable d'une session en cours.
 *
 * Les champs à partir de `savedDay` ont des valeurs par défaut : un snapshot
 * qui ne les contient pas se désérialise quand même.
 */
@Serializable
data class SessionSnapshot(
    val keys: List<String>,
    val theoryIndex: Int,
    val inExercises: Boolean,
    val queue: List<Int>,
    val position: Int,
    val retried: List<Int>,
    val firstTryCorrect: Int,
    val elapsedMs: Long,
    /** Jour du snapshot (0 par défaut). */
    val savedDay: Long = 0L,
    /** Index des items passés ; vide par défaut. */
    val skipped: List<Int> = emptyList(),
    /** Réponses notées, par clé d'item ; vide par défaut. */
    val graded: Map<String, GradedAnswer> = emptyMap(),
    /** Questions répondues, par clé d'item ; vide par défaut. */
    val answered: Map<String, AnsweredQuestion> = emptyMap(),
    val currentGraded: Boolean = false,
    /** Réponses brutes du premier passage (clé d'item, texte). */
    val firstAnswers: Map<String, String> = emptyMap(),
    /** Réponses brutes des passages suivants (clé d'item, texte). */
    val laterAnswers: Map<String, String> = emptyMap(),
) {
    /** Vrai si l'élève a avancé dans la session. */
    val hasProgress: Boolean get() = inExercises || theoryIndex > 0
}
