/*
 * Requests a parent password reset for a family, identified by the row's id alone, and returns the
 * families response that call yields.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminResetParentPassword

internal suspend fun resetParentPassword(
  sync: SyncRepository,
  familyRow: AdminFamily,
): AdminFamiliesResponse = sync.adminResetParentPassword(familyRow.id)
