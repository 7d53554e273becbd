/*
 * Deletes a unit by passing the "unit" kind and its id to the repository.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.CourseUnit

internal suspend fun deleteUnit(repository: SyncRepository, unit: CourseUnit) {
    repository.delete("unit", unit.id)
}
