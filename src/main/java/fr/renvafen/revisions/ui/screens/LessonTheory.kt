package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.model.TheoryCard

/**
 * A lesson's theory cards.
 *
 * @property title the lesson title
 * @property cards the cards to page through
 * @property language the lesson's language
 */
data class LessonTheory(
    val lessonId: String,
    val title: String,
    val cards: List<TheoryCard>,
    val language: String,
)
