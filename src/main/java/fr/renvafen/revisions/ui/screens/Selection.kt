package fr.renvafen.revisions.ui.screens

/** Rectangle de sélection. */
data class Selection(val left: Float, val top: Float, val right: Float, val bottom: Float)
