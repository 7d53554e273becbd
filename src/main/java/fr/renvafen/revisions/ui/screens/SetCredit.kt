/*
 * Sets a family's credit to the given value, identifying the family by id alone; no range check on
 * credit happens here.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminSetCredit

internal suspend fun setCredit(
  sync: SyncRepository,
  familyRow: AdminFamily,
  credit: Int,
): AdminFamiliesResponse = sync.adminSetCredit(familyRow.id, credit)
