package fr.renvafen.revisions.model

/** Réponse de l’utilisateur. */
sealed interface UserAnswer {
    data class Choice(val index: Int) : UserAnswer
    data class Bool(val value: Boolean) : UserAnswer
    data class Text(val value: String) : UserAnswer
    /**
     * Kept as a list, so word order and repeated words are preserved.
     */
    data class Words(val words: List<String>) : UserAnswer
    /** Appariement : nombre total de « mauvais appariements » (0 = parfait). */
    data class Matched(val mistakes: Int) : UserAnswer
}
