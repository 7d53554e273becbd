// STAND-IN: the ML Kit document scanner (play-services-mlkit-document-scanner) is not served here.
// Only the members that platform/AndroidDocumentScanner.kt calls. The scanner is a screen of its own that the app
// starts for a result, as on a phone: its intent carries [ACTION_SCAN]; what plays the phone (the host, see
// HostRunner) answers it with the pages, image files, as [GmsDocumentScanningResult] reads them.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    /** The action of the scanner's screen. */
    const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN"

    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = object : GmsDocumentScanner {
        override fun getStartScanIntent(activity: Activity): Task<IntentSender> {
            val intent = Intent(ACTION_SCAN).setPackage(activity.packageName)
            return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).intentSender)
        }
    }
}
