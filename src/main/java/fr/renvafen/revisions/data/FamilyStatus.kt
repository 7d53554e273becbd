/*
 * Serializable family status in which every field has a default, so decoding accepts input with
 * missing keys.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class FamilyStatus(
    val status: String = "active",
    val name: String = "",
    val isAdmin: Boolean = false,
    val aiCreditCents: Int? = null,
    val claudeBalanceCents: Int? = null,
    val claudeAlertCents: Int? = null,
)
