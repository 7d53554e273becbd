/*
 * Carries photos as nested string lists, attached to one lesson and one unit.
 */
package fr.renvafen.revisions.data

data class ImportedPhotos(
    val lessonId: String,
    val unitId: String,
    val photos: List<List<String>>,
)
