/*
 * Serializable catalog unit holding its id, number, title and nested themes.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogUnitDto(
    val id: String,
    val number: Int,
    val title: String,
    val themes: List<CatalogThemeDto>
)
