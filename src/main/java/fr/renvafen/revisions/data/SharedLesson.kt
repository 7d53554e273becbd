package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.Skill
import fr.renvafen.revisions.model.TheoryCard
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Cours partageable : théorie, exercices, variantes et photos.
 * Ne contient ni prénom, ni progression, ni mastery.
 */
@Serializable
data class SharedLesson(
    val title: String,
    val skill: Skill = Skill.VOCABULARY,
    val theory: List<TheoryCard> = emptyList(),
    val exercises: List<Exercise> = emptyList(),
    val variants: Map<String, List<JsonElement>> = emptyMap(),
    val photos: List<List<String>> = emptyList(),
)
