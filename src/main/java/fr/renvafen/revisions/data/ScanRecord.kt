package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Un scan à plusieurs pages, rattaché si besoin à une unité et/ou une leçon.
 */
@Serializable
data class ScanRecord(
    val id: String,
    val unitId: String? = null,
    val lessonId: String? = null,
    val createdAt: String = "",
    val pages: List<ScanPage> = emptyList(),
)
