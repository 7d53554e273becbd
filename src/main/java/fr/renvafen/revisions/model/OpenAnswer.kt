package fr.renvafen.revisions.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Question ouverte (production écrite). */
@Serializable
@SerialName("open_answer")
data class OpenAnswer(
    val instruction: String,
    val question: String,
    val modelAnswer: String,
    val explanation: String? = null,
    override val context: String? = null,
    override val skill: Skill = Skill.GRAMMAR,
    override val difficulty: Int = 3,
) : Exercise
