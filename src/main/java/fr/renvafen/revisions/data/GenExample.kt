/*
 * Serializable example text whose translation defaults to empty, so decoding accepts input without
 * it.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class GenExample(val text: String, val translation: String = "")
