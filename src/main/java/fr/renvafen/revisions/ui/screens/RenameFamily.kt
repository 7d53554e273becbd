/*
 * Renames a family via the repository using the Compose state's current value, trimmed, so a blank
 * entry is sent as an empty name.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminRename

suspend fun renameFamily(repository: SyncRepository, family: AdminFamily, name: MutableState<String>): AdminFamiliesResponse = repository.adminRename(
    family.id,
    name.value.trim()
)
