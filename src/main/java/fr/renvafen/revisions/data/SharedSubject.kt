/*
 * Serializable subject: name, color and shadow must be present; other missing fields take their
 * defaults.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class SharedSubject(
    val name: String,
    val emoji: String = "📘",
    val color: Long,
    val shadow: Long,
    val language: String = "fr-FR",
    val unitLabel: String = "Unit"
)
