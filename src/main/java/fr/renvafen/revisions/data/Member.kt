package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Un membre de la famille.
 */
@Serializable
data class Member(
    val id: String,
    val kind: String,
    val name: String,
    val emoji: String = "🧒",
    val position: Int = 0,
    val twinWith: String? = null,
    val hiddenSections: List<String> = emptyList(),
) {
    /**
     * Only an exact "child" kind counts; "parent" or any unknown kind string is not a child.
     */
    val isChild: Boolean get() = kind == CHILD

    companion object {
        const val CHILD = "child"
        const val PARENT = "parent"

        /** Emojis proposes pour un enfant. */
        val childEmojis = listOf("🧒", "👦", "👧", "🧑", "👶", "🐯", "🦁", "🐼")

        /** Emojis proposes pour un parent. */
        val parentEmojis = listOf("👩", "👨", "🧔", "👵", "👴", "🧑")
    }
}
