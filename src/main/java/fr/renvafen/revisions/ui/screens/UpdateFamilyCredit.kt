/*
 * Sends a new integer value for one family credit entry to the repository's admin update call,
 * using only the two ids, and returns the credit list it gives back.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.CreditEntry
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminUpdateCredit

internal suspend fun updateFamilyCredit(repository: SyncRepository, family: AdminFamily, entry: CreditEntry, value: Int): List<CreditEntry> = repository.adminUpdateCredit(family.id, entry.id, value)
