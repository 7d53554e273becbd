/*
 * Saves a reviewed scan as a new lesson by parsing the generated skill, then passing the reviewed
 * theory, exercises and scan id to the repository. Any exception from parsing or saving becomes
 * the save error message.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.GeneratedLesson
import fr.renvafen.revisions.data.Placement
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.parseSkill

internal suspend fun saveReviewLesson(
    sync: SyncRepository,
    placement: Placement,
    gen: GeneratedLesson,
    review: ScanState.Review,
    setSaving: (Boolean) -> Unit,
    setSaveError: (String?) -> Unit,
    onSaved: (String) -> Unit,
) {
    try {
        val skill = parseSkill(gen.lessonSkill)
        val lessonId = sync.saveLesson(
            placement = placement,
            skill = skill,
            theory = review.theory,
            exercises = review.exercises,
            coverScanId = review.scanId,
        )

        onSaved(lessonId)
    } catch (e: Exception) {
        setSaveError(e.message ?: "Enregistrement impossible.")
    } finally {
        // Clears the saving flag after success and after failure.
        setSaving(false)
    }
}
