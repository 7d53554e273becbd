/*
 * Holds one lesson identifier as a kotlinx-serializable data class.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class SpeechRequest(val lessonId: String)
