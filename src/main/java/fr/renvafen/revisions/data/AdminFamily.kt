package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any other missing field takes its default. aiCreditCents
 * stays null when absent, unlike the counters and amounts, which default to zero.
 */
@Serializable
data class AdminFamily(
    val id: String,
    val name: String = "",
    val status: String = "pending",
    val contact: String = "",
    val createdAt: String = "",
    val activatedAt: String? = null,
    val parents: Int = 0,
    val children: Int = 0,
    val isMine: Boolean = false,
    // Section assistant IA (admin)
    val aiSpentCents: Int = 0,
    val aiCalls: Int = 0,                    // nombre de demandes
    val aiCreditCents: Int? = null,
    val aiTotalSpentCents: Int = 0,          // dépense totale
    // Section dons : montant total donné par cette famille. 0 si aucun don.
    val totalDonatedCents: Int = 0,
    // Section installations : nombre d'appareils installés dans ce foyer.
    val installs: Int = 0,
    // Sous-ensemble des installations encore actives.
    val activeInstalls: Int = 0,
)
