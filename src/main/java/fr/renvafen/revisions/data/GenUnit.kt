package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Une "unité" : [existingId] non nul pour une leçon existante,
 * null pour une création.
 */
@Serializable
data class GenUnit(
    val existingId: String? = null,
    val number: Int = 1,
    val title: String = "",
)
