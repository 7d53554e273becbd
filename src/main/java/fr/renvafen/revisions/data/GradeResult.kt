package fr.renvafen.revisions.data

/** Résultat interprété d'une correction. */
data class GradeResult(
    val correct: Boolean,
    val partial: Boolean,
    val feedback: String,
    val correction: String,
    val score: Int? = null,
    val report: TranslationReport? = null
)
