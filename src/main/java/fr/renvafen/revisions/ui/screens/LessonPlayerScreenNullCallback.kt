package fr.renvafen.revisions.ui.screens

/** Callback that yields nothing for any index. */
internal val ReplaceWithNewVariant: (Int) -> Nothing? = { null }
