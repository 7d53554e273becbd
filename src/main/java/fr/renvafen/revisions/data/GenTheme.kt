/*
 * Serializable theme record where existingId defaults to null and emoji to a book.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class GenTheme(
    val existingId: String? = null,
    val name: String,
    val emoji: String = "📚"
)
