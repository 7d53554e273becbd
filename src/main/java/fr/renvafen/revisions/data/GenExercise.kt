package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Wire-format d'un exercice généré.
 */
@Serializable
data class GenExercise(
    val type: String,
    val skill: String = "VOCABULARY",
    val instruction: String = "",
    val question: String = "",
    val options: List<String> = emptyList(),
    val answerIndex: Int = 0,
    val answerText: String = "",
    val acceptedAnswers: List<String> = emptyList(),
    val words: List<String> = emptyList(),
    val distractors: List<String> = emptyList(),
    val pairs: List<GenPair> = emptyList(),
    val isTrue: Boolean = false,
    val audio: String? = null,
    val explanation: String? = null,
    val context: String? = null,
    val difficulty: Int = 2,
)
