package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** One numbered unit with its title and themes. */
@Serializable
data class SharedUnit(
    val number: Int,
    val title: String = "",
    val themes: List<SharedTheme>,
)
