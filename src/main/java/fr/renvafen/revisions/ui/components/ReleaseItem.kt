/*
 * One serializable release-note entry: its text plus an admin flag.
 */
package fr.renvafen.revisions.ui.components

import kotlinx.serialization.Serializable

/**
 * Input without an admin field decodes with admin set to false.
 */
@Serializable
data class ReleaseItem(
    val text: String,
    val admin: Boolean = false,
)
