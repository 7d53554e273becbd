/*
 * Serializable request with image strings, a subject catalog, and an optional existing lesson and
 * mode, both defaulting to null.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class GenerateRequest(
    val images: List<String>,
    val catalog: List<CatalogSubjectDto>,
    val existingLesson: ExistingLessonDto? = null,
    val mode: String? = null,
)
