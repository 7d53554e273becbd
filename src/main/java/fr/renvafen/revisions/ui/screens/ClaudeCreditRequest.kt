/*
 * Picks the credit call from kind: only "topup" goes to the top-up call, and every other string,
 * including a typo, goes to the set-balance call.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.AdminFamiliesResponse
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.adminClaudeTopUp
import fr.renvafen.revisions.data.adminSetClaudeBalance

internal suspend fun claudeCreditRequest(
  kind: String,
  sync: SyncRepository,
  amount: Int,
): AdminFamiliesResponse =
  if (kind == "topup") {
    sync.adminClaudeTopUp(amount)
  } else {
    sync.adminSetClaudeBalance(amount)
  }
