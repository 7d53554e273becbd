package fr.renvafen.revisions.platform

/** Traduction d'un mot ou d'un court texte vers le français. */
interface WordTranslator {
    /** Traduction de [text], écrit en [sourceLanguage] (code BCP 47) ; null en cas d'échec. */
    suspend fun toFrench(text: String, sourceLanguage: String): String?
}
