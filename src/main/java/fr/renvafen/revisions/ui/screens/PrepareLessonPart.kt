package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.Lesson

/** Étiquette les exercices de la leçon s'il manque des cartes (échec ignoré), puis lève
 *  l'état d'attente et ouvre la partie [i]. */
suspend fun prepareLessonPart(lesson: Lesson, onPart: (Int) -> Unit, i: Int, sync: SyncRepository, preparing: MutableState<Int?>) {
    // Tagging runs only when card and exercise counts differ; a failure is swallowed so the part
    // still opens.
    if (lesson.exerciseCards.size != lesson.exercises.size) runCatching { sync.tagExercises(lesson.id) }
    // Clears the waiting state before opening part i, even after a failed tagging.
    preparing.value = null; onPart(i)
}
