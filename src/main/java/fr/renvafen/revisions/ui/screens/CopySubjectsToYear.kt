/*
 * Copies each listed subject into the given year, one call at a time, records a failure message
 * and then clears the busy flag.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.data.SchoolYear
import fr.renvafen.revisions.data.SyncRepository

internal suspend fun copySubjectsToYear(
    repository: SyncRepository,
    year: SchoolYear,
    ids: List<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The first failure ends the loop, and copies already made are not undone here.
        ids.forEach { repository.copySubject(it, year.id) }
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
