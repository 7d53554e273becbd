/*
 * Serializable reply carrying an optional generated lesson, scan id or error text.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so missing keys still decode.
 */
@Serializable
data class GenerateResponse(
    val lesson: GeneratedLesson? = null,
    val scanId: String?         = null,
    val error: String?          = null
)
