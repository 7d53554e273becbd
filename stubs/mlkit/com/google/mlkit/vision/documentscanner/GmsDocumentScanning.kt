// STAND-IN: the ML Kit document scanner (play-services-mlkit-document-scanner) is not served here.
// Only the members that platform/AndroidDocumentScanner.kt calls. The scanner is a camera device
// module: here there is none, so asking for its start intent fails, as on a phone without it.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = object : GmsDocumentScanner {
        override fun getStartScanIntent(activity: Activity): Task<IntentSender> =
            Tasks.forException(IllegalStateException("ML Kit document scanner is not available (stand-in)"))
    }
}
