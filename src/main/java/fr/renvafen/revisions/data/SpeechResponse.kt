package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.TheoryCard
import kotlinx.serialization.Serializable

/** Theory cards returned for a lesson; empty when none are sent. */
@Serializable
data class SpeechResponse(val theory: List<TheoryCard> = emptyList())
