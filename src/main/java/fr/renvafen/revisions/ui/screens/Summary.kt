package fr.renvafen.revisions.ui.screens

/**
 * Visible only in this file; no field is range-checked, so any Int is accepted.
 */
private data class Summary(val xp: Int, val accuracy: Int, val durationSec: Int)
