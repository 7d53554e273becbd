/*
 * Serializable record pairing a text label with its integer count.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class VersionCount(
    val label: String,
    val count: Int,
)
