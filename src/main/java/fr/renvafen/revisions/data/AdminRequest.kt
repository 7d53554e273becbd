/*
 * Models a serializable request with a required action string plus optional id, name, status,
 * credit and cent fields.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Every field except action defaults to null, so decoded input may leave them out.
 */
@Serializable
data class AdminRequest(val action: String, val id: String? = null, val status: String? = null, val donatedCents: Int? = null,
                        val name: String? = null, val creditId: Long? = null, val creditCents: Int? = null,
                        val creditPercent: Int? = null, val welcomeCreditCents: Int? = null,
                        val claudeAlertCents: Int? = null, val cents: Int? = null)
