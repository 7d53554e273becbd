/*
 * Fetches a family's credit entries through the repository's admin call using only the family id,
 * and must run inside a coroutine.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.CreditEntry
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminFamilyCredits

internal suspend fun loadFamilyCredits(repository: SyncRepository, family: AdminFamily): List<CreditEntry> = repository.adminFamilyCredits(family.id)
