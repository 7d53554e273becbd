/*
 * Serializable credit record with amounts in integer cents; fields other than id decode to zero or
 * empty text when absent.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class CreditEntry(
    val id: Long,
    val donatedCents: Int = 0,
    val creditCents: Int = 0,
    val createdAt: String = "",
    val note: String = "",
)
