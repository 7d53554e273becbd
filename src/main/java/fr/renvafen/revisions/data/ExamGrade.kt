/*
 * Serializable exam result: a score paired with the maximum score it is out of.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class ExamGrade(
    val score: Double,
    val maxScore: Double
)
