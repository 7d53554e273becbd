package fr.renvafen.revisions.ui.screens

/** Callback that yields nothing for any index. */
private val ReplaceWithNewVariant: (Int) -> Nothing? = { null }
