/*
 * Sets one family's status to "active" through the repository and returns the admin families
 * response that the call yields.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminSetStatus

suspend fun activateFamily(repository: SyncRepository, family: AdminFamily): AdminFamiliesResponse = repository.adminSetStatus(
    family.id,
    "active"
)
