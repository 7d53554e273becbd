/*
 * Groups admin families, settings, install statistics and donation summary into one serializable
 * payload.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON with absent keys still decodes, yielding an empty list or
 * no-argument objects.
 */
@Serializable
data class AdminFamiliesResponse(
    val families: List<AdminFamily> = emptyList(),
    val settings: AdminSettings = AdminSettings(),
    val installs: InstallStats = InstallStats(),
    val donations: DonationSummary = DonationSummary(),
)
