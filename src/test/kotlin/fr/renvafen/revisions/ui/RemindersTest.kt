/*
 * Plays as Léo, then has a parent session save an exam five days ahead, with an 18:30 reminder in
 * each of its seven entries. Once the child's home shows the exam, the test checks that the
 * background sync is enqueued. It then finds the exam's alarm among those scheduled, fires it and
 * checks the single notification it posts.
 */
package fr.renvafen.revisions.ui

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import fr.renvafen.revisions.data.Exam
import fr.renvafen.revisions.platform.AndroidClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** The child's reminders ask for the notification permission; an exam's planned day gets an alarm at its
 *  reminder time, and when it fires the review message is posted on the "revisions" channel; the background sync is
 *  enqueued. */
class RemindersTest : PlayTestBase() {

    @Test fun anExamDayAlarmPostsTheReviewMessage() {
        startAsLeo()
        // The activity's last permission request, made before Léo's home showed, must include the
        // notification permission.
        activity { assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        val today = AndroidClock.todayEpochDay()
        ParentPhone(code).act {
            sync.saveExam(Exam("e1", "en", "Contrôle d'anglais", today + 5, listOf(AIRPORT), today, reminderTimes = List(7) { 18 * 60 + 30 }, childIds = listOf("child-1")))
        }
        pressBack()
        tap("Léo")
        waitFor("Contrôle d'anglais", substring = true)

        val context = ApplicationProvider.getApplicationContext<Context>()
        // The periodic background sync (refresh, then reschedule) is planned too.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("background-sync").get(10, TimeUnit.SECONDS).single().state)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Gives local 18:30 on epoch day today + 2: the calendar is cleared, set to day 0 and
        // moved forward that many days. With the exam at today + 5, this is 5 − 2 = 3 days before
        // it, as the message says.
        val at = Calendar.getInstance().apply { clear(); set(1970, Calendar.JANUARY, 1); add(Calendar.DAY_OF_YEAR, (today + 2).toInt()); set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 30) }
        // Matches on the examId extra of the alarm's intent and on the exact trigger time; single
        // fails if no alarm or several alarms match.
        val alarm = alarms.scheduledAlarms.single { it.operation?.let { op -> shadowOf(op).savedIntent.getStringExtra("examId") } == "e1" && it.triggerAtTime == at.timeInMillis }
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("revisions", notification.channelId)
        assertEquals("📅 Contrôle d'anglais dans 3 jours : ta séance de révision t'attend (≈ 8 min) !", shadowOf(notification).contentText)
    }
}
