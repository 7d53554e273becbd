/*
 * Serializable wrapper for a list of credit entries, decoding to an empty list when the field is
 * absent.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class CreditsResponse(
    val credits: List<CreditEntry> = emptyList()
)
