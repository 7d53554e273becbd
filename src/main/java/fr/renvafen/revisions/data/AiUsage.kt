package fr.renvafen.revisions.data

import kotlinx.serialization.Serializable

/** Consommation IA d'un mois, en cents, avec le crédit restant éventuel. */
@Serializable
data class AiUsage(val month: String = "", val spentCents: Int = 0, val creditCents: Int? = null)
