package fr.renvafen.revisions.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** « Vrai » ou « faux » à partir d'un son ou d'un énoncé. */
@Serializable
@SerialName("true_false")
data class TrueFalse(
    val statement: String,
    val answer: Boolean,
    val audio: String? = null,
    val explanation: String? = null,
    override val context: String? = null,
    override val skill: Skill = Skill.GRAMMAR,
    override val difficulty: Int = 2,
) : Exercise
