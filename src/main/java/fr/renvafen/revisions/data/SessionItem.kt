package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/**
 * Un élément d'une session de révisions.
 *
 * @param key clé de la question.
 * @param variant index de la variante d'énoncé.
 * @param ok résultat, null tant qu'il n'est pas connu.
 * @param answer première saisie.
 * @param laterAnswer saisie suivante.
 * @param passed indicateur de passage, faux par défaut.
 */
@Serializable
data class SessionItem(
    val key: String,
    val variant: Int = 0,
    val ok: Boolean? = null,
    val answer: String? = null,
    val laterAnswer: String? = null,
    val passed: Boolean = false,
)
