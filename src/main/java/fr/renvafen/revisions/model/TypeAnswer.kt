package fr.renvafen.revisions.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tape une ou plusieurs réponses libres. [answers] = ensemble des bonnes valeurs. */
@Serializable
@SerialName("type_answer")
data class TypeAnswer(
    val instruction: String,
    val prompt: String,
    val answers: List<String>,
    val explanation: String? = null,
    override val context: String? = null,
    override val skill: Skill = Skill.VOCABULARY,
    override val difficulty: Int = 2,
) : Exercise
