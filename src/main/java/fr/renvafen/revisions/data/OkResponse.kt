package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Reponse ne portant qu'un drapeau. */
@Serializable
data class OkResponse(val ok: Boolean = false)
