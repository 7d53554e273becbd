package fr.renvafen.revisions.ui.screens

/** Callback that yields nothing for any index. */
internal val noTheory: (Int) -> Nothing? = { null }
