/*
 * Serializable holder for an optional admin token, which stays null when the field is absent.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminTokenResponse(
    val adminToken: String? = null,
)
