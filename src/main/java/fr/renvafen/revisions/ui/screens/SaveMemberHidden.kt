/*
 * Saves the parent member with new hidden sections, putting any thrown error's message into an
 * error state.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.Member
import fr.renvafen.revisions.data.SyncRepository

internal suspend fun saveMemberHidden(
    sync: SyncRepository,
    parent: Member,
    hidden: List<String>,
    errorState: MutableState<String?>
) {
    try {
        // Duplicates are dropped in first-seen order, so [a, a, b] is saved as [a, b].
        sync.saveMember(parent.copy(hiddenSections = hidden.distinct()))
    } catch (e: Throwable) {
        errorState.value = e.message
    }
}
