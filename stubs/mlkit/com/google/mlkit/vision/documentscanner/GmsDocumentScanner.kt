// STAND-IN: the ML Kit document scanner (play-services-mlkit-document-scanner) is not served here.
// Only the members that platform/AndroidDocumentScanner.kt calls.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.content.IntentSender
import com.google.android.gms.tasks.Task

interface GmsDocumentScanner {
    fun getStartScanIntent(activity: Activity): Task<IntentSender>
}
