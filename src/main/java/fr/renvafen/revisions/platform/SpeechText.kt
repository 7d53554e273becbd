package fr.renvafen.revisions.platform

/** Texte remis au moteur de synthèse vocale. */
object SpeechText {
    /** Prépare [text] pour la lecture dans la langue [languageTag] ; ici, le texte est lu tel quel. */
    fun prepare(text: String, languageTag: String): String = text
}
