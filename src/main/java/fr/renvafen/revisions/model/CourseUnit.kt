/*
 * Serializable numbered course unit grouping its themes under an id and title.
 */
package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable

@Serializable
data class CourseUnit(
    val id: String,
    val number: Int,
    val title: String,
    val themes: List<CourseTheme>,
)
