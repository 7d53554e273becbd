package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Informations sur un code de partage. */
@Serializable
data class ShareInfo(
    val code: String,
    val kind: String,
    val itemId: String,
    val title: String = "",
    val includePhotos: Boolean = false,
    val createdAt: String = ""
)
