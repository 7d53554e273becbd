/*
 * Serializable exercise holding a list of string pairs, with vocabulary skill and difficulty 2 by
 * default.
 */
package fr.renvafen.revisions.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The name "match_pairs" is the type tag that the Exercise serializer uses to pick this class when
 * decoding.
 */
@Serializable
@SerialName("match_pairs")
data class MatchPairs(
    val pairs: List<kotlin.Pair<String, String>>,
    val instruction: String = "Associe les paires",
    override val skill: Skill = Skill.VOCABULARY,
    override val difficulty: Int = 2,
) : Exercise
