/*
 * Looks up prepared speech tagging for the card, stores it, and then starts reading the card
 * aloud.
 */
package fr.renvafen.revisions.ui.screens

import androidx.compose.runtime.MutableState

import fr.renvafen.revisions.data.SyncRepository
import fr.renvafen.revisions.model.SpeechPart
import fr.renvafen.revisions.model.TheoryCard
import fr.renvafen.revisions.platform.Speaker

/** Get the speech tagging for the card, then read it out. */
internal suspend fun prepareTheorySpeech(
    tts: Speaker,
    sync: SyncRepository,
    lessonId: String,
    card: TheoryCard,
    speech: MutableState<List<SpeechPart>>,
    preparing: MutableState<Boolean>,
    language: String,
    reading: MutableState<Boolean>,
) {
    // If the fetch fails or no card matches on both title and body, speech keeps its previous
    // value.
    runCatching { sync.prepareSpeech(lessonId) }.getOrNull()
        ?.firstOrNull { it.title == card.title && it.body == card.body }
        ?.speech
        ?.let { speech.value = it }
    preparing.value = false

    // partsToSay reads speech after the update above.
    tts.speakParts(partsToSay(card, language, speech))
    // Setting reading lets waitForSpeechEnd poll until the engine is idle.
    reading.value = true
}
