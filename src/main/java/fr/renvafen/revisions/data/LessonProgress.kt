/*
 * Holds a lesson's best score and completion count, both defaulting to zero when absent from
 * serialized data.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class LessonProgress(val bestScore: Int = 0, val completions: Int = 0)
