package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Réponse structurée renvoyée par le correcteur. */
@Serializable
data class GradeResponse(
    val verdict: String = "incorrect",
    val feedback: String = "",
    val correction: String = "",
    val score: Int? = null,
    val goodPoints: List<String> = emptyList(),
    val issues: List<String> = emptyList(),
    val languageNotes: List<String> = emptyList(),
    val modelTranslation: String = ""
)
