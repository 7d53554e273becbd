/*
 * Serializable lesson record whose theory is a list of TheoryCard objects while its exercises stay
 * plain strings.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.TheoryCard
import kotlinx.serialization.Serializable

@Serializable
data class ExistingLessonDto(
    val id: String,
    val title: String,
    val theory: List<TheoryCard>,
    val exercises: List<String>
)
