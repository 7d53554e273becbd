package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable

// Fiche de théorie.
@Serializable
data class TheoryCard(
    val title: String,
    val body: String,
    val examples: List<Example> = emptyList(),
    val speech: List<SpeechPart> = emptyList(),
)
