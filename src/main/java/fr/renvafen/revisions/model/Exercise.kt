/*
 * Serializable sealed contract giving every exercise a skill and difficulty.
 */
package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface Exercise {
    val skill: Skill
    val difficulty: Int
    /**
     * Defaults to null, so implementations may omit context.
     */
    val context: String?
        get() = null
}
