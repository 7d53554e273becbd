/*
 * Serializable holder of four amounts in cents, each defaulting to zero when missing from the
 * input.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class DonationSummary(
    val receivedCents: Int = 0,
    val creditedCents: Int = 0,
    val marginCents: Int = 0,
    val aiSpentCents: Int = 0
)
