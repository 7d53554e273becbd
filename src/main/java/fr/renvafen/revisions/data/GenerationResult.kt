/*
 * Pairs a generated lesson with a scan id, which may be null.
 */
package fr.renvafen.revisions.data

data class GenerationResult(
    val lesson: GeneratedLesson,
    val scanId: String?
)
