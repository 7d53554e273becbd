/*
 * Fetches AI usage from the sync repository into a Compose state, storing null whenever the fetch
 * throws anything.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.AiUsage
import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.data.aiUsage

internal suspend fun loadAiUsage(sync: SyncRepository, state: MutableState<AiUsage?>) {
    state.value = try { sync.aiUsage() } catch (_: Throwable) { null }
}
