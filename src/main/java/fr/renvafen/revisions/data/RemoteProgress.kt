/*
 * Pairs a child identifier with its ChildProgress for kotlinx serialization.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteProgress(
    val childId: String,
    val data: ChildProgress,
)
