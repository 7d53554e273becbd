package fr.renvafen.revisions.ui.components

import kotlinx.serialization.Serializable

/**
 * Une release note : une version, sa date et ses éléments.
 */
@Serializable
data class ReleaseNote(
    val version: String,
    val date: String = "",
    val items: List<ReleaseItem> = emptyList(),
)
