/*
 * Deletes a theme by passing the "theme" kind and its id to the repository.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.CourseTheme

internal suspend fun deleteTheme(repository: SyncRepository, theme: CourseTheme) {
    repository.delete("theme", theme.id)
}
