package fr.renvafen.revisions.ui.screens

/** Entrée de l'éditeur de classes : l'année [yearName] et l'enfant [childId]. */
internal class ClassEdit(val yearName: String, val childId: String)
