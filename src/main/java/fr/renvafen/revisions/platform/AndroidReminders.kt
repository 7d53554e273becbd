/*
 * Keeps reminder settings in a private SharedPreferences file, sets one wake-up alarm per upcoming
 * reminder slot, and posts the day's notification when an alarm fires. AndroidReminders.enable
 * records the child and the enabled flag, schedules the alarms, enqueues background sync and, on
 * API 33+, asks for the notification permission. ReminderScheduler.schedule reads those
 * preferences, keeps the child's exams and turns each future slot into a local time.
 * ReminderReceiver checks the same preferences again, calls Catalog.init with its own store, and
 * builds the message from the exam and day carried in the alarm intent.
 */
package fr.renvafen.revisions.platform

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.ProgressRepository
import fr.renvafen.revisions.data.ReviewPlanner
import java.util.Calendar

/**
 * Notification channel, created on API 26+ by ReminderReceiver before posting.
 */
private const val CHANNEL_ID = "revisions"

/**
 * Epoch day of the slot, carried in the alarm intent.
 */
private const val EXTRA_DAY = "day"

private const val EXTRA_EXAM_ID = "examId"

private const val PREFS = "reminders"

/**
 * Only ever set to true in this code, together with KEY_CHILD.
 */
private const val KEY_ENABLED = "enabled"

private const val KEY_CHILD = "child"

/**
 * Rappels sur Android : mémorise la configuration, (re)programme les rappels
 * et demande la permission de notifications à l'activation.
 */
class AndroidReminders(private val activity: ComponentActivity) : Reminders {

    /**
     * Registered at construction. The user's answer is not acted on here.
     */
    private val permission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* résultat ignoré */ }

    /**
     * Preferences are written first because schedule returns early unless the flag and the child
     * id are both stored.
     */
    override fun enable(childId: String) {
        ReminderScheduler.setEnabled(activity, childId)
        ReminderScheduler.schedule(activity)
        BackgroundSyncWorker.enqueue(activity)
        // The runtime notification permission only exists from API 33, and it is asked only when
        // not already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                activity, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun reschedule() {
        ReminderScheduler.schedule(activity)
    }
}

private fun reminderPrefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/**
 * Rappels de l'enfant choisi : une alarme par jour à venir, au créneau que donne
 * ReviewPlanner.reminderSlots ; à l'heure dite, [ReminderReceiver] poste le message du jour.
 */
object ReminderScheduler {

    fun setEnabled(context: Context, childId: String) {
        reminderPrefs(context).edit().putBoolean(KEY_ENABLED, true).putString(KEY_CHILD, childId).apply()
    }

    fun isEnabled(context: Context): Boolean = reminderPrefs(context).getBoolean(KEY_ENABLED, false)

    /** Une alarme par créneau à venir ; celle d'un jour déjà programmé est remplacée (même requestCode). */
    fun schedule(context: Context) {
        if (!isEnabled(context)) return
        val childId = reminderPrefs(context).getString(KEY_CHILD, null) ?: return
        // An exam with no childIds applies to every child.
        val exams = Catalog.allExams.filter { it.childIds.isEmpty() || childId in it.childIds }
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = AndroidClock.nowMillis()
        for (slot in ReviewPlanner.reminderSlots(exams, AndroidClock.todayEpochDay())) {
            // Heure locale du créneau : jour (epochDay) à minuit, puis heure et minutes.
            val at = Calendar.getInstance().apply {
                clear()
                set(1970, Calendar.JANUARY, 1)
                add(Calendar.DAY_OF_YEAR, slot.day.toInt())
                set(Calendar.HOUR_OF_DAY, slot.minutes / 60)
                set(Calendar.MINUTE, slot.minutes % 60)
            }.timeInMillis
            // Slots whose time has already passed get no alarm.
            if (at <= now) continue
            val intent = Intent(context, ReminderReceiver::class.java)
                .putExtra(EXTRA_DAY, slot.day)
                .putExtra(EXTRA_EXAM_ID, slot.examId)
            // The request code is the day, so a later slot on the same day replaces the earlier
            // one's extras and alarm.
            val pending = PendingIntent.getBroadcast(
                context, slot.day.toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            alarms.set(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }
}

/** Alarme d'un créneau : poste le message de rappel du jour, s'il y en a un. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!ReminderScheduler.isEnabled(context)) return
        val childId = reminderPrefs(context).getString(KEY_CHILD, null) ?: return
        val store = SharedPrefsStore(context)
        Catalog.init(store)
        // Without the extra, the message is built for today.
        val day = intent.getLongExtra(EXTRA_DAY, AndroidClock.todayEpochDay())
        // A missing or unknown exam id passes a null exam to reminderMessage.
        val exam = intent.getStringExtra(EXTRA_EXAM_ID)?.let { id -> Catalog.allExams.firstOrNull { it.id == id } }
        val subjects = Catalog.allSubjects.filter { Catalog.followedBy(it, childId) }
        val progress = ProgressRepository(store, AndroidClock, childId).progress
        // With no message for the day, nothing is posted.
        val message = ReviewPlanner.reminderMessage(exam, subjects, progress, day) ?: return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with this id does not reset the user's settings
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Rappels de révision", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // Tapping the notification opens the app's launch activity. If there is none, no tap
        // action is set.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Révisions")
            .setContentText(message)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The fixed id makes each reminder replace the previous one still shown.
        manager.notify(NOTIFICATION_ID, notification)
    }
}

private const val NOTIFICATION_ID = 1
