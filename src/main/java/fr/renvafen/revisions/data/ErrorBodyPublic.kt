/*
 * Serializable error body whose error text and code are both optional and default to null.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBodyPublic(
    val error: String? = null,
    val code: String? = null
)
