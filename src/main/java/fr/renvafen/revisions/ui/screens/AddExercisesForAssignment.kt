package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.SyncRepository

// Pour chaque leçon du devoir, crée les exercices de ses cartes (parties choisies,
// ou toute la théorie par défaut). Les échecs d'une leçon n'arrêtent pas les suivantes.
internal suspend fun addExercisesForAssignment(
    sync: SyncRepository,
    assignment: Assignment,
    adding: MutableState<String?>,
) {
    for (lessonId in assignment.lessonIds) {
        // Lesson ids missing from the catalog are skipped without any error.
        val unit = Catalog.allLessons.firstOrNull { it.lesson.id == lessonId } ?: continue
        val lesson = unit.lesson
        // With no chosen parts, every theory index is used, e.g. three theory entries give [0, 1,
        // 2].
        val parts = assignment.parts[lessonId] ?: lesson.theory.indices.toList()
        // A failure in tagging skips adding cards for this lesson only.
        runCatching {
            // Cartes d'exercices et exercices désaccordés : on marque d'abord les exercices
            // de la leçon avant de les créer.
            val needConvert = lesson.exerciseCards.size != lesson.exercises.size
            if (needConvert) sync.tagExercises(lessonId)
            sync.addExercisesForCards(lessonId, parts)
        }
    }
    // Cleared only after every lesson has been tried, whatever failed.
    adding.value = null
}
