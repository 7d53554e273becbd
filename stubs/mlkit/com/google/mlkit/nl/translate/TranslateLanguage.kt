// STAND-IN: ML Kit translation (com.google.mlkit:translate) is not served here. Only the members
// that platform/AndroidTranslator.kt calls.
package com.google.mlkit.nl.translate

object TranslateLanguage {
    const val FRENCH = "fr"

    /** The languages ML Kit translation handles (BCP 47 codes). */
    private val supported = setOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )

    /** The language code for [languageTag], or null if translation does not handle it. */
    @JvmStatic
    fun fromLanguageTag(languageTag: String): String? = languageTag.takeIf { it in supported }
}
