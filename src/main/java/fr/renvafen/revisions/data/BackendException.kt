package fr.renvafen.revisions.data

/**
 * Erreur remontée par le backend, avec optionnellement son code d'erreur.
 */
class BackendException(message: String, val code: String? = null) : Exception(message)
