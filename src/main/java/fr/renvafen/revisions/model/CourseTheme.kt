/*
 * Serializable course theme holding an id, name, emoji, Long color and shadow values, and its
 * lessons.
 */
package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable

@Serializable
data class CourseTheme(
    val id: String,
    val name: String,
    val emoji: String,
    val color: Long,
    val shadow: Long,
    val lessons: List<Lesson>,
)
