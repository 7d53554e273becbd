package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Une page scannée : chemin local et adresse de la page. */
@Serializable
data class ScanPage(
    val path: String,
    val url: String,
)
