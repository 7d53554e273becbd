/*
 * Describes a clickable tile; danger is false unless set.
 */
package fr.renvafen.revisions.ui.screens

internal class Tile(
    val emoji: String, val title: String, val subtitle: String,
    val onClick: () -> Unit, val danger: Boolean = false,
)
