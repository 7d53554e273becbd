package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.Catalog

/** Parties demandées d'une révision (titres des fiches), ou null si elle porte sur des leçons entières. */
fun Assignment.partsLabel(): String? {
    if (parts.isEmpty()) return null
    return parts.entries.joinToString(", ") { (lessonId, cards) ->
        val theory = runCatching { Catalog.lesson(lessonId).lesson.theory }.getOrDefault(emptyList())
        cards.joinToString(", ") { theory.getOrNull(it)?.title ?: "partie ${it + 1}" }
    }
}
