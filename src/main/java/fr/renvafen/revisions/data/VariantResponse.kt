/*
 * Reply payload with an optional exercise and variant; ok defaults to false, so input lacking it
 * decodes as false.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Exercise
import kotlinx.serialization.Serializable

@Serializable
data class VariantResponse(
    val ok: Boolean = false,
    val exercise: Exercise? = null,
    val variant: Int? = null
)
