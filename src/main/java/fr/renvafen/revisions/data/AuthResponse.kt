package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Réponse des fonctions d'authentification du serveur. */
@Serializable
data class AuthResponse(
    val passwordSet: Boolean = false,
    val familyCodeSet: Boolean = false,
    val parentToken: String? = null,
    val familyCode: String? = null,
    val deviceToken: String? = null,
)
