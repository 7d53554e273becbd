package fr.renvafen.revisions.ui.screens

/** Plan d'un enfant : son niveau [grade], s'il redouble ([repeats]), s'il participe
 *  ([joins]) et avec qui il partage son plan ([shareWith]). */
internal data class ChildPlan(val grade: String, val repeats: Boolean, val joins: Boolean = true, val shareWith: String? = null)
