package fr.renvafen.revisions.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** QCM : une consigne, une question, des options, l'index de la bonne réponse. */
@Serializable
@SerialName("mcq")
data class MultipleChoice(
    val instruction: String,
    val question: String,
    val options: List<String>,
    val answer: Int,          // index de l'option correcte
    val audio: String? = null,
    val explanation: String? = null, // explication optionnelle
    override val context: String? = null,
    override val skill: Skill = Skill.VOCABULARY,
    override val difficulty: Int = 2,
) : Exercise
