/*
 * Passes a family's id and the amount, unchecked for sign or zero, to the repository's credit call
 * and returns its response.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.AdminFamily
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminAddCredit

suspend fun addCredit(repository: SyncRepository, family: AdminFamily, amount: Int): AdminFamiliesResponse = repository.adminAddCredit(
    family.id,
    amount
)
