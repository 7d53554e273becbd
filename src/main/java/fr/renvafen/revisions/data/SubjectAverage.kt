package fr.renvafen.revisions.data

/**
 * Average for one subject: [percent] and [gradedCount], how many graded
 * items it covers.
 */
data class SubjectAverage(
    val subjectId: String,
    val percent: Double,
    val gradedCount: Int,
)
