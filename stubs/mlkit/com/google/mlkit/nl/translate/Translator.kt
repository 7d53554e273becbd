// STAND-IN: ML Kit translation (com.google.mlkit:translate) is not served here. Only the members
// that platform/AndroidTranslator.kt calls.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions

interface Translator {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>

    fun translate(text: String): Task<String>
}
