/*
 * Deletes one family through the repository using only its id, and returns the admin families
 * response the call produces.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminDeleteFamily

suspend fun deleteFamily(repository: SyncRepository, family: AdminFamily): AdminFamiliesResponse = repository.adminDeleteFamily(family.id)
