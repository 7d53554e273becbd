/*
 * Holds an install total, an active count and a per-version breakdown.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class InstallStats(
    val total: Int = 0,
    val active: Int = 0,
    val versions: List<VersionCount> = emptyList(),
)
