package fr.renvafen.revisions.platform

/** Accès au temps réel. */
interface AppClock {
    /** Horodatage courant, en millisecondes depuis le 1er janvier 1970. */
    fun nowMillis(): Long

    /** Date du jour, en nombre de jours depuis le 1er janvier 1970. */
    fun todayEpochDay(): Long

    /**
     * Décalage du fuseau horaire local (en minutes par rapport à l'UTC) pour
     * l'instant donné. 0 par défaut (UTC).
     */
    fun utcOffsetMinutes(atMillis: Long): Int = 0
}
