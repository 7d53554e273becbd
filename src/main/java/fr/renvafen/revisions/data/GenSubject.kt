/*
 * Serializable subject record where only name is required, and any field left out decodes to its
 * declared default.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class GenSubject(
    val existingId: String? = null,
    val name: String,
    val emoji: String = "📘",
    val language: String = "fr-FR",
    val unitLabel: String = "Unit",
)
