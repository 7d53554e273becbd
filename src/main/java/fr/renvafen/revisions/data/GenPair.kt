/*
 * Serializable pair of two required strings; decoding fails if either field is missing.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class GenPair(val left: String, val right: String)
