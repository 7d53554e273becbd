/*
 * Serializable catalog theme holding an id, a name and lessons as plain strings.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogThemeDto(
    val id: String,
    val name: String,
    val lessons: List<String>,
)
