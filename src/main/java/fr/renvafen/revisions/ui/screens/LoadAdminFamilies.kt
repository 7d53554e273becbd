/*
 * Fetches the admin families listing; nothing is caught here, so any failure reaches the caller.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminFamilies

internal suspend fun loadAdminFamilies(sync: SyncRepository): AdminFamiliesResponse = sync.adminFamilies()
