package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from serialized input; decoding then uses those defaults.
 */
@Serializable
data class Subject(
    val id: String,
    val name: String,
    val emoji: String,
    val color: Long,
    val shadow: Long,
    val language: String,
    val units: List<CourseUnit>,
    val unitLabel: String = "Unit",
    // Profils associés
    val childIds: List<String> = emptyList(),
    // Identifiant de l'année à laquelle ce thème est rattaché.
    // Vide = rattaché à aucune année.
    val yearId: String = ""
)
