// STAND-IN: ML Kit translation (com.google.mlkit:translate) is not served here. Only the members
// that platform/AndroidTranslator.kt calls. There is no translation model here: downloading the
// model fails, so AndroidTranslator reports a failure (null) and notes why in lastError.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> =
            Tasks.forException(unavailable())

        override fun translate(text: String): Task<String> = Tasks.forException(unavailable())

        private fun unavailable() = IllegalStateException(
            "ML Kit translation model ${options.sourceLanguage}→${options.targetLanguage} is not available (stand-in)",
        )
    }
}
