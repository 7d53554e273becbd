/*
 * Holds one menu entry: its label, a danger flag and a click callback.
 */
package fr.renvafen.revisions.ui.screens

class MenuAction(val label: String, val danger: Boolean = false, val onClick: () -> Unit)
