package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.platform.Speaker

import kotlinx.coroutines.delay

/**
 * While reading, waits a moment and then polls until the engine reports idle, after which
 * [reading] is cleared.
 */
internal suspend fun waitForSpeechEnd(
    tts: Speaker,
    reading: MutableState<Boolean>,
) {
    if (!reading.value) return
    // Pausing first gives speech time to start, so an idle check cannot end reading immediately.
    delay(1_500)
    while (tts.isSpeaking()) delay(400)
    reading.value = false
}
