/*
 * Serializable theory entry with a title and body; examples and speech parts default to empty
 * lists when omitted.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.SpeechPart
import kotlinx.serialization.Serializable

@Serializable
data class GenTheory(
    val title: String,
    val body: String,
    val examples: List<GenExample> = emptyList(),
    val speech: List<SpeechPart> = emptyList()
)
