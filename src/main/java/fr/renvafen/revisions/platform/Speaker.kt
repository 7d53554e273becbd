package fr.renvafen.revisions.platform

/** Lecture audio d'un texte, dans la langue donnée (code BCP 47, ex. "en-GB", "fr-FR"). */
interface Speaker {
    fun speak(text: String, language: String, slow: Boolean = false)

    fun stop()

    fun isSpeaking(): Boolean

    /** Lit les parties (texte, langue) à la suite, chacune avec sa voix. */
    fun speakParts(parts: List<Pair<String, String>>, slow: Boolean = false)
}
