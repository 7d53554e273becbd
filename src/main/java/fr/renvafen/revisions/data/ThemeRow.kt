/*
 * Serializable theme record tied to a unit through unitId, with Long color and shadow values and
 * an Int position.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class ThemeRow(
    val id: String,
    val unitId: String,
    val name: String,
    val emoji: String,
    val color: Long,
    val shadow: Long,
    val position: Int,
)
