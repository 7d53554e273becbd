// STAND-IN: the ML Kit document scanner (play-services-mlkit-document-scanner) is not served here.
// Only the members that platform/AndroidDocumentScanner.kt calls, and the result the scanner's screen hands back:
// its pages' addresses in [EXTRA_PAGES].
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri
import java.io.File

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        /** The scanned pages' addresses (a string list) in the result intent. */
        const val EXTRA_PAGES = "com.google.mlkit.vision.documentscanner.PAGES"

        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? =
            intent?.getStringArrayListExtra(EXTRA_PAGES)?.let { pages -> GmsDocumentScanningResult(pages.map { Page(Uri.parse(it)) }) }

        /** The result intent of a scan whose pages are the image [files]. */
        @JvmStatic
        fun resultIntent(files: List<File>): Intent =
            Intent().putStringArrayListExtra(EXTRA_PAGES, ArrayList(files.map { Uri.fromFile(it.absoluteFile).toString() }))
    }
}
