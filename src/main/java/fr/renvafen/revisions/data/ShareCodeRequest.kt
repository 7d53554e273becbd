package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Body holding one share code; serialized under the key "code".
 */
@Serializable
private data class ShareCodeRequest(val code: String)
