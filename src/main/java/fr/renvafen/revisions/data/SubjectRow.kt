/*
 * Holds one subject record as a serializable data class; childIds and yearId default to empty when
 * not given.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoded.
 */
@Serializable
data class SubjectRow(
    val id: String,
    val name: String,
    val emoji: String,
    val color: Long,
    val shadow: Long,
    val language: String,
    val position: Int,
    val unitLabel: String,
    val childIds: List<String> = emptyList(),
    val yearId: String = "",
)
