package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** État sérialisable d'une carte : sa boîte, son dernier jour et son horodatage. */
@Serializable
data class CardState(
    val box: Int = 1,
    val lastDay: Long = 0L,
    val at: Long = 0L,
)
