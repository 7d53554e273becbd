/*
 * Serializable result of creating a family; a status absent from the input decodes as "pending".
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateFamilyResponse(
    val familyCode: String,
    val familyId: String,
    val status: String = "pending",
)
