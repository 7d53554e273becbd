package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Exercise

/**
 * Un exercice prêt à afficher, avec sa clé et ses variantes.
 */
data class KeyedExercise(
    val key: String,
    /** Énoncé affiché. */
    val exercise: Exercise,
    val language: String,
    val alternatives: List<Exercise> = emptyList(),
    /** Énoncé d'origine. */
    val original: Exercise = exercise,
    /** 0 = [original], sinon alternatives[variant - 1]. */
    val variant: Int = 0,
) {
    fun withVariant(v: Int): KeyedExercise {
        // Out-of-range values are clamped: -1 gives the original, too large gives the last
        // alternative.
        val v0 = v.coerceIn(0, alternatives.size)
        return copy(exercise = if (v0 == 0) original else alternatives[v0 - 1], variant = v0)
    }

    /**
     * Variante tirée au hasard, autre que [avoid] quand c'est possible.
     */
    fun randomVariant(avoid: Int?): KeyedExercise {
        // With no alternatives and avoid = 0 nothing is left, so the original is used.
        val candidates = (0..alternatives.size).filter { it != avoid }
        return withVariant(candidates.ifEmpty { listOf(0) }.random())
    }
}
