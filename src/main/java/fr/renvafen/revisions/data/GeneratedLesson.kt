/*
 * Serializable data for one generated lesson: its subject, unit, theme and title, plus theory
 * entries and exercises.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Absent skill, theory or exercises fields decode to the defaults below.
 */
@Serializable
data class GeneratedLesson(
    val subject: GenSubject,
    val unit: GenUnit,
    val theme: GenTheme,
    val lessonTitle: String,
    val lessonSkill: String = "VOCABULARY",
    val theory: List<GenTheory> = emptyList(),
    val exercises: List<GenExercise> = emptyList()
)
