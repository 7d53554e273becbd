/*
 * Adds a reviewed scan's theory and exercises to an existing lesson. It reports success, errors
 * and the end of saving through the same callbacks as the new-lesson save.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SyncRepository

internal suspend fun updateReviewLesson(
    sync: SyncRepository,
    review: ScanState.Review,
    lessonId: String,
    setSaving: (Boolean) -> Unit,
    setSaveError: (String?) -> Unit,
    onSaved: (String) -> Unit,
) {
    try {
        val extendedId = sync.extendLesson(
            lessonId = lessonId,
            extraTheory = review.theory,
            extraExercises = review.exercises,
            coverScanId = review.scanId,
        )
        // Reports the id the repository returns, not the lessonId passed in.
        onSaved(extendedId)
    } catch (e: Exception) {
        setSaveError(e.message ?: "Enregistrement impossible.")
    } finally {
        setSaving(false)
    }
}
