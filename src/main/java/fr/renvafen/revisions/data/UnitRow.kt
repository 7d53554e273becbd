/*
 * Serializable data record for one numbered unit tied to a subject.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the encoder for all five fields.
 */
@Serializable
data class UnitRow(
    val id: String,
    val subjectId: String,
    val number: Int,
    val title: String,
    val position: Int,
)
