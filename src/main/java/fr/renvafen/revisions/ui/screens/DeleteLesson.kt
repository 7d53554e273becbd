/*
 * Deletes a lesson by passing the "lesson" kind and its id to the repository.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Lesson

internal suspend fun deleteLesson(repository: SyncRepository, lesson: Lesson) {
    repository.delete("lesson", lesson.id)
}
