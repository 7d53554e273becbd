/*
 * Sets one family's status to "disabled" through the repository, the counterpart of
 * activateFamily, and returns the admin families response.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminSetStatus

suspend fun disableFamily(repository: SyncRepository, family: AdminFamily): AdminFamiliesResponse = repository.adminSetStatus(
    family.id,
    "disabled"
)
