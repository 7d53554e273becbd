/*
 * Serializable admin settings in cents and percent, where absent fields fall back to these
 * defaults and the balance fields to null.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminSettings(
    val creditPercent: Int = 80,
    val welcomeCreditCents: Int = 200,
    val claudeBalanceCents: Int? = null,
    val claudeBalanceAt: String? = null,
    val claudeAlertCents: Int = 500,
)
