/*
 * Pairs a list of Subject values with three ids naming a unit, theme and lesson.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.Subject

data class TreeChange(
    val tree: List<Subject>,
    val unitId: String,
    val themeId: String,
    val lessonId: String,
)
