package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.KeyValueStore
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Petite mémoire dédiée : se rappelle la **dernière** variante servie pour chaque
 * exercice, indexée par la clé de l'exercice.
 */
class VariantMemory(private val store: KeyValueStore) {

    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), Int.serializer())

    private fun load(): Map<String, Int> {
        val raw = store.getString(KEY) ?: return emptyMap()
        if (raw.isBlank()) return emptyMap()
        // Undecodable stored text is treated as empty, so a corrupt value resets the memory
        // instead of throwing.
        return runCatching { json.decodeFromString(serializer, raw) }
            .getOrNull() ?: emptyMap()
    }

    /** Dernière variante servie pour cette clé, ou `null` si jamais rencontrée. */
    fun last(key: String): Int? = load()[key]

    /** Mémorise la variante affichée pour chaque exercice de la séance. */
    fun remember(seen: List<KeyedExercise>) {
        val map = load()
        // Keys from this session overwrite stored ones and all other keys are kept; a key repeated
        // in seen keeps its last entry.
        store.putString(KEY, json.encodeToString(serializer, map + seen.associate { it.key to it.variant }))
    }

    private companion object {
        const val KEY = "variant_last"
    }
}
