package fr.renvafen.revisions.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Une entrée du journal des signalements : l'[index] de l'exercice, la [note] éventuelle (vide par défaut),
 * la forme brute [exercise] de l'exercice retiré et l'horodatage [at].
 */
@Serializable
data class FlagLogEntry(
    val index: Int = 0,
    val note: String = "",
    val exercise: JsonElement? = null,
    val at: String = ""
) {
    /** L'exercice retiré, si une forme brute a été conservée et peut être décodée. */
    val removedExercise: Exercise?
        get() = exercise?.let { raw ->
            runCatching { variantJson.decodeFromJsonElement(Exercise.serializer(), raw) }.getOrNull()
        }
}
