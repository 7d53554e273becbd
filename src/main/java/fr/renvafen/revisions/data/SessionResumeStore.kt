package fr.renvafen.revisions.data

import fr.renvafen.revisions.platform.AppClock
import fr.renvafen.revisions.platform.KeyValueStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Sauvegarde de session en cours : un instantané par clé, ignoré au chargement
 * une fois plus vieux que `maxAgeDays` jours.
 */
class SessionResumeStore(
    private val store: KeyValueStore,
    private val clock: AppClock,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Instantané valide (non expiré et avec progression), ou null. */
    fun load(key: String, maxAgeDays: Int): SessionSnapshot? {
        val raw = store.getString("resume_$key")?.takeIf { it.isNotBlank() } ?: return null
        // Unreadable JSON yields null instead of throwing.
        val snap = runCatching { json.decodeFromString<SessionSnapshot>(raw) }.getOrNull() ?: return null
        // Age counts whole days since saving: with maxAgeDays 1, a snapshot saved yesterday is
        // already dropped.
        val expired = clock.todayEpochDay() - snap.savedDay >= maxAgeDays
        return if (expired || !snap.hasProgress) null else snap
    }

    fun save(key: String, snapshot: SessionSnapshot) {
        store.putString("resume_$key", json.encodeToString(snapshot.copy(savedDay = clock.todayEpochDay())))
    }

    fun clear(key: String) {
        // An empty string marks the key cleared; load skips blank values.
        store.putString("resume_$key", "")
    }
}
