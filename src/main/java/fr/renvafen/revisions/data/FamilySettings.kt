package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Réglages familiaux : quelles stats sont visibles. Tout est visible par défaut, sauf [grades].
 */
@Serializable
data class FamilySettings(
    val reviews: Boolean = true,
    val grades: Boolean = false,      // désactivé par défaut
    val nextLesson: Boolean = true,
    val globalScore: Boolean = true,
)
