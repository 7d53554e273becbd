/*
 * Serializable catalog subject holding an id, a name and its nested unit entries.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class CatalogSubjectDto(
    val id: String,
    val name: String,
    val units: List<CatalogUnitDto>,
)
