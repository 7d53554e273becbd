/*
 * Request payload naming a lesson; every other field has a default, so decoded input may leave it
 * out.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class VariantRequest(
    val lessonId: String,
    val force: Boolean = false,
    val replaceIndex: Int? = null,
    val variantIndex: Int? = null,
    val addForCards: List<Int>? = null,
    val count: Int? = null
)
