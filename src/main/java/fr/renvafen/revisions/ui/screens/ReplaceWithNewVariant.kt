package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import fr.renvafen.revisions.model.Exercise
import fr.renvafen.revisions.model.UserAnswer

/**
 * Replaces `items[index]` with a new variant and clears the answer; on failure the
 * error message is shown instead. The busy flag is cleared in both cases.
 */
internal suspend fun replaceWithNewVariant(
    items: SnapshotStateList<Exercise>,
    index: Int,
    onNewVariant: suspend (Int) -> Exercise,
    answer: MutableState<UserAnswer?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The answer is cleared only after a new variant arrives, so a failed request keeps the old
    // exercise and its answer.
    try {
        items[index] = onNewVariant(index)
        answer.value = null
    } catch (e: Exception) {
        error.value = e.message ?: "Création impossible."
    }
    // Reached after success and after a caught failure, so busy is reset either way.
    busy.value = false
}
