package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Origine du contenu partagé : l'année scolaire et le niveau.
 */
@Serializable
data class SharedOrigin(
    val year: String = "",
    val grade: String = ""
)
