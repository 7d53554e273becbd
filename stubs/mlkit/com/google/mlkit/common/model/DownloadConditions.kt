// STAND-IN: ML Kit (com.google.mlkit) is not served here. Only the members that
// platform/AndroidTranslator.kt calls; there is no model to download.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build(): DownloadConditions = DownloadConditions()
    }
}
