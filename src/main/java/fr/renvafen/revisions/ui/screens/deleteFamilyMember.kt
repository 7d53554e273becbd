/*
 * Removes a family member by id through the repository, and exceptions reach the caller.
 */
package fr.renvafen.revisions.ui.screens

import fr.renvafen.revisions.data.Member
import fr.renvafen.revisions.data.SyncRepository

internal suspend fun deleteFamilyMember(
    sync: SyncRepository,
    member: Member,
) {
    sync.deleteMember(member.id)
}
