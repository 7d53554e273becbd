package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** État du code administrateur (jamais la valeur elle-même). */
@Serializable
data class AdminCodeStatus(
    val codeSet: Boolean = false,
    val enabled: Boolean = false,
)
