/*
 * Serializable theme with its lessons; only emoji may be omitted when decoding.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedTheme(
    val name: String,
    val emoji: String = "📚",
    val color: Long,
    val shadow: Long,
    val lessons: List<SharedLesson>
)
