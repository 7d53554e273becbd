package fr.renvafen.revisions.platform

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Lecture audio des mots via le moteur TTS d'Android, par langue. */
class AndroidSpeaker(
    context: Context,
) : Speaker, TextToSpeech.OnInitListener {

    private val tts = TextToSpeech(context.applicationContext, this)
    private var ready = false
    private var currentLanguage: String? = null

    // Texte demandé avant que le moteur soit prêt.
    private var pending: Triple<String, String, Boolean>? = null

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        pending?.let { (text, tag, slow) ->
            pending = null
            speak(text, tag, slow)
        }
    }

    override fun speak(text: String, languageTag: String, slow: Boolean) {
        if (!ready) {
            pending = Triple(text, languageTag, slow)
            return
        }
        if (currentLanguage != languageTag) {
            if (tts.setLanguage(Locale.forLanguageTag(languageTag)) < 0) {
                // Langue non disponible : repli sur l'anglais.
                tts.setLanguage(Locale.US)
            }
            currentLanguage = languageTag
        }
        tts.setSpeechRate(if (slow) 0.55f else 0.9f)
        tts.speak(SpeechText.prepare(text, languageTag), TextToSpeech.QUEUE_FLUSH, null, "utterance")
    }

    override fun stop() {
        if (ready) tts.stop()
    }

    override fun isSpeaking(): Boolean = ready && tts.isSpeaking

    override fun speakParts(parts: List<Pair<String, String>>, slow: Boolean) {
        if (!ready || parts.size < 2) {
            parts.firstOrNull()?.let { (text, tag) -> speak(text, tag, slow) }
            return
        }
        tts.setSpeechRate(if (slow) 0.55f else 0.9f)   // même débit pour toutes les parties
        parts.forEachIndexed { index, (text, tag) ->
            if (currentLanguage != tag) {
                if (tts.setLanguage(Locale.forLanguageTag(tag)) < 0) tts.setLanguage(Locale.US)
                currentLanguage = tag
            }
            tts.speak(
                SpeechText.prepare(text, tag),
                // La première partie coupe l'éventuel flux en cours ; les
                // suivantes sont ajoutées à la file.
                if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
                null,
                "part$index",
            )
        }
    }

    fun shutdown() = tts.shutdown()
}
