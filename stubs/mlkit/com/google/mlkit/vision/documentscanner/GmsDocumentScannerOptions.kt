// STAND-IN: the ML Kit document scanner (play-services-mlkit-document-scanner) is not served here.
// Only the members that platform/AndroidDocumentScanner.kt calls.
package com.google.mlkit.vision.documentscanner

class GmsDocumentScannerOptions private constructor() {
    class Builder {
        fun setGalleryImportAllowed(allowed: Boolean): Builder = this

        fun setPageLimit(pageLimit: Int): Builder = this

        fun setResultFormats(resultFormat: Int, vararg additionalResultFormats: Int): Builder = this

        fun setScannerMode(scannerMode: Int): Builder = this

        fun build(): GmsDocumentScannerOptions = GmsDocumentScannerOptions()
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}
