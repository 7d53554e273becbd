/*
 * Serializable payload for creating a family from family, parent and child names, a password, a
 * contact and an action value.
 */
package fr.renvafen.revisions.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CreateFamilyRequest(
    val familyName: String,
    val parentName: String,
    val childName: String,
    val password: String,
    val contact: String,
    // Always sent, even when left at its default value
    @EncodeDefault
    val action: String = "create_family"
)
