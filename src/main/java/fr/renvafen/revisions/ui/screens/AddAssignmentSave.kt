/*
 * Prepares the assignment's lesson parts, saves it and leaves the screen; any exception becomes
 * the error message instead.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.Assignment
import fr.renvafen.revisions.data.SyncRepository

// Préparation des parties des leçons + création du devoir.
internal suspend fun addAssignmentSave(
    sync: SyncRepository,
    assignment: Assignment,
    onBack: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        prepareParts(sync, assignment.parts)
        sync.saveAssignment(assignment)
        onBack()
    } catch (e: Exception) {
        error.value = e.message ?: "Connexion impossible."
    }
    // Runs after both success and a caught exception, so busy is cleared either way.
    busy.value = false
}
