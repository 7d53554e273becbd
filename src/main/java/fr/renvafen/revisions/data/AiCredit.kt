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

    /** Sets [paused]; its JVM name differs so it does not clash with the property's setter. */
    @JvmName("updatePaused")
    fun setPaused(value: Boolean) {
        paused = value
    }
}
