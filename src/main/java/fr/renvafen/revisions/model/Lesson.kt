package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Une leçon : théorie + exercices. */
@Serializable
data class Lesson(
    val id: String,
    val title: String,
    val skill: Skill,
    val theory: List<TheoryCard>,
    val exercises: List<Exercise>,
    /** Variantes d'exercices, par clé. */
    val variants: Map<String, List<JsonElement>> = emptyMap(),
    /** Numéros d'exercices marqués (à revoir). */
    val flagged: List<Int> = emptyList(),
    /** Note libre sur chaque exercice signalé, par clé. */
    val flagNotes: Map<String, String> = emptyMap(),
    /** Numéros d'exercices signalés "à enlever". */
    val removed: List<Int> = emptyList(),
    /** Journal des signalements, une entrée par événement. */
    val flagLog: List<FlagLogEntry> = emptyList(),
    /** Numéros des cartes associées aux exercices. */
    val exerciseCards: List<Int> = emptyList()
)
