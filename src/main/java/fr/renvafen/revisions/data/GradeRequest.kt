/*
 * Serializable data holding a question, optional context, model answer, answer and language.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class GradeRequest(
    val question: String,
    val context: String?,
    val modelAnswer: String,
    val answer: String,
    val language: String,
)
