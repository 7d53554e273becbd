/*
 * Holds one serializable fill-in-the-blank exercise: a sentence, its candidate options and the
 * expected answer, with defaults for instruction, skill and difficulty.
 */
package fr.renvafen.revisions.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "fill_blank" is the type name written and matched when this class is serialized polymorphically
 * as an Exercise.
 */
@Serializable
@SerialName("fill_blank")
data class FillBlank(
    val sentence: String,
    val options: List<String>,
    val answer: String,
    val explanation: String? = null,
    val instruction: String = "Complète la phrase",
    override val context: String? = null,
    override val skill: Skill = Skill.GRAMMAR,
    override val difficulty: Int = 2,
) : Exercise
