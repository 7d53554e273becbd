/*
 * Deletes one family credit entry through the repository's admin call, passing only the two ids,
 * and returns the credit list that call gives back.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.CreditEntry
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminDeleteCredit

internal suspend fun deleteFamilyCredit(repository: SyncRepository, family: AdminFamily, entry: CreditEntry): List<CreditEntry> = repository.adminDeleteCredit(family.id, entry.id)
