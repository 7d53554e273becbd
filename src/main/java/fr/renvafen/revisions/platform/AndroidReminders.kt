package fr.renvafen.revisions.platform

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

private const val CHANNEL_ID = "revisions"

private const val EXTRA_DAY = "day"

private const val EXTRA_EXAM_ID = "examId"

private const val PREFS = "reminders"

private const val KEY_ENABLED = "enabled"

private const val KEY_CHILD = "child"

/**
 * Rappels sur Android : mémorise la configuration, (re)programme les rappels
 * et demande la permission de notifications à l'activation.
 */
class AndroidReminders(private val activity: ComponentActivity) : Reminders {

    /**
     * The result is ignored, so reminders stay enabled whether or not notifications are allowed.
     */
    private val permission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* résultat ignoré */ }

    override fun enable(childId: String) {
        ReminderScheduler.setEnabled(activity, childId)
        ReminderScheduler.schedule(activity)
        BackgroundSyncWorker.enqueue(activity)
        // Asked only on API 33 and later, where POST_NOTIFICATIONS is a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                activity, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Schedules again without changing the enabled state or requesting permission.
     */
    override fun reschedule() {
        ReminderScheduler.schedule(activity)
    }
}
