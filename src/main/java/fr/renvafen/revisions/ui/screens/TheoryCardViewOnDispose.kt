package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import fr.renvafen.revisions.platform.Speaker

/** Stops speaking when the effect is disposed. */
internal class StopSpeechOnDispose(
    private val tts: Speaker,
) : DisposableEffectResult {
    /**
     * Stops speech so it does not outlive the card's composition.
     */
    override fun dispose() {
        tts.stop()
    }
}
