package fr.renvafen.revisions.platform

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Traduction par ML Kit, un traducteur par langue source, gardé en mémoire.
 * Cible fixée à français.
 */
class AndroidTranslator : WordTranslator {

    private val translators = mutableMapOf<String, Translator>()

    /** Motif du dernier échec (null si la dernière opération a réussi). */
    var lastError: String? = null
        private set

    override suspend fun toFrench(text: String, sourceLanguage: String): String? {
        val source = TranslateLanguage.fromLanguageTag(sourceLanguage.substringBefore('-'))
        // Langue source non prise en charge, ou identique au français.
        if (source == null || source == TranslateLanguage.FRENCH) return null

        val translator = translators.getOrPut(source) {
            Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(source)
                    .setTargetLanguage(TranslateLanguage.FRENCH)
                    .build()
            )
        }
        // Téléchargement du modèle si besoin ; un échec est noté dans lastError.
        await(translator.downloadModelIfNeeded(DownloadConditions.Builder().build()))
        if (lastError != null) return null
        return await(translator.translate(text))
    }

    // Enveloppe les Task ML Kit dans une coroutine. Un échec est journalisé,
    // son motif noté dans lastError, et la coroutine reprend avec null.
    private suspend fun <T> await(task: Task<T>): T? =
        suspendCancellableCoroutine { cont ->
            task.addOnSuccessListener { result ->
                lastError = null
                cont.resume(result)
            }
                .addOnFailureListener { e ->
                    Log.e("RevisionsTranslate", "Traduction impossible", e)
                    lastError = e.message ?: e.javaClass.simpleName
                    cont.resume(null)
                }
        }
}
