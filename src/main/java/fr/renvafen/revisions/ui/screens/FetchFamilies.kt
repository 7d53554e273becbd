/*
 * Fetches the admin families response from the repository; being suspend, it must be called from a
 * coroutine.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminFamilies

suspend fun fetchFamilies(repository: SyncRepository): AdminFamiliesResponse = repository.adminFamilies()
