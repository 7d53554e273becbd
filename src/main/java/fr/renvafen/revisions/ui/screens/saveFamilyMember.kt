package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState
import fr.renvafen.revisions.data.Member
import fr.renvafen.revisions.data.SyncRepository

internal suspend fun saveFamilyMember(
    sync: SyncRepository,
    member: Member,
    name: MutableState<String>,
    emoji: MutableState<String>,
    twin: MutableState<String?>,
) {
    // The name is trimmed before saving; the emoji is stored exactly as entered.
    val updated = member.copy(
        name = name.value.trim(),
        emoji = emoji.value,
    )
    // Exceptions are not caught here, and a failed save also skips the twin update.
    sync.saveMember(updated)
    // Only children can be linked as twins; update the link when it changed.
    if (member.isChild && twin.value != member.twinWith) {
        sync.setTwin(member.id, twin.value)
    }
}
