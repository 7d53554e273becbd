package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Bilan d'une question répondue. */
@Serializable
data class AnsweredQuestion(val answer: String, val correct: Boolean)
