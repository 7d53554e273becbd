/*
 * Holds one lesson as a serializable record: its theme link, skill, theory cards, exercises and a
 * position number.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TheoryCard
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Variants stay as raw JsonElement lists keyed by string, and their empty-map default lets
 * kotlinx.serialization decode input that lacks the field.
 */
@Serializable
data class LessonRow(
    val id: String,
    val themeId: String,
    val title: String,
    val skill: Skill,
    val theory: List<TheoryCard>,
    val exercises: List<Exercise>,
    val position: Int,
    val variants: Map<String, List<JsonElement>> = emptyMap(),
)
