package fr.renvafen.revisions.ui.screens

/**
 * The end-of-session figures; no field is range-checked, so any Int is accepted.
 */
internal data class Summary(val xp: Int, val accuracy: Int, val durationSec: Int)
