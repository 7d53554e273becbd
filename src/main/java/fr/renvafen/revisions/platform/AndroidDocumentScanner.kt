/*
 * Launches the ML Kit document scanner from an activity, returns the scanned pages as downscaled
 * JPEG bytes, and crops a page using fractional edges. scan first gets an IntentSender from the
 * client and stores a fresh CompletableDeferred in pending. It then launches the sender through
 * the activity-result launcher, whose callback completes that deferred with the page URIs, or with
 * null, and clears it. Pages are then decoded and recompressed on the IO dispatcher. The launcher
 * is registered in the constructor, because registerForActivityResult must run before the activity
 * is started.
 */
package fr.renvafen.revisions.platform

import android.app.Activity
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Scanner basé sur Google ML Kit Document Scanner.
 */
class AndroidDocumentScanner(private val activity: ComponentActivity) : DocumentScanner {

    /**
     * Deferred of the scan in progress, set by scan just before launching and cleared by the
     * launcher callback once it is completed.
     */
    private var pending: CompletableDeferred<List<Uri>?>? = null

    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            // A result other than RESULT_OK, or an intent without a scanning result, gives null.
            // Otherwise the page image URIs are kept in page order.
            GmsDocumentScanningResult.fromActivityResultIntent(result.data)
                ?.pages?.map { it.imageUri }
        } else null
        pending?.complete(uris)
        pending = null
    }

    /**
     * Allows up to 5 pages, gallery import, JPEG output only and the full scanner mode.
     */
    private val client = GmsDocumentScanning.getClient(
        GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(5)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build(),
    )

    override suspend fun scan(): List<ByteArray>? {
        // Bridges the Task listeners into the coroutine, so a failure to get the start intent is
        // thrown from scan.
        val intentSender: IntentSender = suspendCancellableCoroutine { cont ->
            client.getStartScanIntent(activity)
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }
        val deferred = CompletableDeferred<List<Uri>?>()
        pending = deferred
        launcher.launch(IntentSenderRequest.Builder(intentSender).build())
        // A null result from the launcher ends the scan with null, without reading any page.
        val uris = deferred.await() ?: return null
        // Reading and re-encoding go through the content resolver, so they run off the main
        // thread.
        return withContext(Dispatchers.IO) { uris.map { compress(it) } }
    }

    override fun crop(
        page: ByteArray,
        left: Float, top: Float, right: Float, bottom: Float,
    ): ByteArray? {
        // Any exception in cropping yields null, and a page that cannot be decoded returns null
        // directly.
        return runCatching {
            val bmp = BitmapFactory.decodeByteArray(page, 0, page.size) ?: return null
            val w = bmp.width
            val h = bmp.height
            // Edges are fractions clamped to 0..1 of the bitmap size. With w=1000, left=0.2 and
            // right=0.7, l=200 and cw=500.
            val l = (left.coerceIn(0f, 1f) * w).roundToInt()
            val t = (top.coerceIn(0f, 1f) * h).roundToInt()
            // The width is at least 1 pixel and at most what remains right of l, so inverted edges
            // still give a 1-pixel crop. When l equals w the range 1..0 is empty and coerceIn
            // throws, which runCatching turns into null.
            val cw = ((right.coerceIn(0f, 1f) - left.coerceIn(0f, 1f)) * w).roundToInt()
                .coerceIn(1, w - l)
            val ch = ((bottom.coerceIn(0f, 1f) - top.coerceIn(0f, 1f)) * h).roundToInt()
                .coerceIn(1, h - t)
            val cropped = Bitmap.createBitmap(bmp, l, t, cw, ch)
            ByteArrayOutputStream().use { out ->
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.toByteArray()
            }
        }.getOrNull()
    }

    /** Réduit résolution + qualité de l'image. */
    private fun compress(uri: Uri): ByteArray {
        val resolver = activity.contentResolver
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass decodes bounds only, filling outWidth and outHeight without allocating
        // pixels.
        resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, opts) }

        var sample = 1
        // Doubles sample while halving again still leaves the longer side at or above MAX_SIDE.
        // For 4000 px, 4000/2=2000 keeps sample 2, then 4000/4=1000 stops, so the bitmap decodes
        // at 2000 px.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2

        var bitmap = resolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }!!

        // Scales the longer side exactly to MAX_SIDE, so 2000 px gives ratio 0.784 and 1568 px.
        // Smaller images are left as decoded.
        val ratio = MAX_SIDE.toFloat() / max(bitmap.width, bitmap.height)
        if (ratio < 1f) {
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).roundToInt(),
                (bitmap.height * ratio).roundToInt(),
                true,
            )
        }
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
    }
}

/**
 * Longest side, in pixels, of each scanned page returned by scan.
 */
private const val MAX_SIDE = 1568
