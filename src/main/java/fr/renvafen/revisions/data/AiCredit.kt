package fr.renvafen.revisions.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// ---- Crédit d'IA ----

/** État global du crédit d'IA. */
object AiCredit {
    /**
     * Compose state: composables reading paused recompose whenever it is set.
     */
    var paused by mutableStateOf(false)

    /** Call form of the [paused] setter; the JVM name keeps it apart from the property's setter. */
    @JvmName("updatePaused")
    fun setPaused(value: Boolean) {
        paused = value
    }
}
