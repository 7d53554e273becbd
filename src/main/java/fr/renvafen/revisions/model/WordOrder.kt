/*
 * Serializable word-ordering exercise; its serial name "word_order" tags it in polymorphic
 * Exercise data.
 */
package fr.renvafen.revisions.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input; decoding then uses GRAMMAR, difficulty 2, no
 * distractors and no audio.
 */
@Serializable
@SerialName("word_order")
data class WordOrder(
    val instruction: String,
    val prompt: String?,
    val answer: List<String>,
    val distractors: List<String> = emptyList(),
    val audio: String? = null,
    override val skill: Skill = Skill.GRAMMAR,
    override val difficulty: Int = 2,
) : Exercise
