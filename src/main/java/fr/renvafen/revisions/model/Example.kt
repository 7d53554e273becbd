/*
 * Serializable pairing of an example text with its translation.
 */
package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable

@Serializable
data class Example(
    val text: String,
    val translation: String,
)
