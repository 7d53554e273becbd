/*
 * Holds what is to be shared: its kind, id and title.
 */
package fr.renvafen.revisions.ui.screens

data class ShareTarget(
    val kind: String,
    val id: String,
    val title: String,
)
