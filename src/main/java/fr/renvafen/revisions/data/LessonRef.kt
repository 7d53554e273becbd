/*
 * Groups a lesson with its subject, unit, theme and index in the theme; as a data class, equality
 * compares all five fields.
 */
package fr.renvafen.revisions.data

import fr.renvafen.revisions.model.CourseTheme
import fr.renvafen.revisions.model.CourseUnit
import fr.renvafen.revisions.model.Lesson
import fr.renvafen.revisions.model.Subject

data class LessonRef(
    val subject: Subject,
    val unit: CourseUnit,
    val theme: CourseTheme,
    val lesson: Lesson,
    val indexInTheme: Int,
)
