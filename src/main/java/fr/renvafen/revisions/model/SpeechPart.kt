package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable

/**
 * Un morceau de texte à prononcer, avec sa langue ([lang], "fr" par défaut).
 */
@Serializable
data class SpeechPart(
    val text: String,
    val lang: String = "fr",
)
