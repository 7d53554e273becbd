package fr.renvafen.revisions.platform

// Stockage clé-valeur de préférences.
interface KeyValueStore {
    /**
     * Null means nothing is stored under the key.
     */
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}
