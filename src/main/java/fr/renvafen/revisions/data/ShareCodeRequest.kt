/*
 * Wraps one share code string in a kotlinx-serializable type, serialized under the key "code".
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ShareCodeRequest(val code: String)
