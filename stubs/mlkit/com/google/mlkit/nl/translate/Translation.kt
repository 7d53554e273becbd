// STAND-IN: ML Kit translation (com.google.mlkit:translate) is not served here. Only the members
// that platform/AndroidTranslator.kt calls. Instead of a downloaded model, the stand-in ships a small
// English→French word list (the words of the demo course and a few common ones): the "model" exists
// for that pair only, and a word missing from the list fails as an untranslatable text would.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

object Translation {
    /** The word lists, by source→target language. */
    private val wordLists = mapOf(
        "en" to "fr" to mapOf(
            "passport" to "passeport", "ticket" to "billet", "boarding pass" to "carte d'embarquement",
            "luggage" to "bagages", "baggage" to "bagages", "flight" to "vol", "gate" to "porte",
            "delayed" to "en retard", "plane" to "avion", "key" to "clé", "room" to "chambre",
            "floor" to "étage", "breakfast" to "petit-déjeuner", "night" to "nuit", "name" to "nom",
            "reservation" to "réservation", "evening" to "soir", "bread" to "pain", "cheese" to "fromage",
            "chicken" to "poulet", "vegetables" to "légumes", "apple" to "pomme", "water" to "eau",
            "milk" to "lait", "orange juice" to "jus d'orange", "history" to "histoire",
            "geography" to "géographie", "science" to "sciences", "timetable" to "emploi du temps",
            "school" to "école", "teacher" to "professeur", "book" to "livre", "friend" to "ami",
            "house" to "maison", "sea" to "mer", "hello" to "bonjour", "thank you" to "merci",
            "yes" to "oui", "no" to "non", "two" to "deux", "three" to "trois", "seven" to "sept",
            "ten" to "dix", "twelve" to "douze",
        ),
    )

    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        private val words = wordLists[options.sourceLanguage to options.targetLanguage]

        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> =
            if (words != null) Tasks.forResult(null) else Tasks.forException(unavailable())

        override fun translate(text: String): Task<String> {
            val found = words?.get(text.trim().trimEnd('.', '!', '?').lowercase())
            return if (found != null) Tasks.forResult(found)
            else Tasks.forException(IllegalArgumentException("« $text » is not in the stand-in's word list"))
        }

        private fun unavailable() = IllegalStateException(
            "ML Kit translation model ${options.sourceLanguage}→${options.targetLanguage} is not available (stand-in)",
        )
    }
}
