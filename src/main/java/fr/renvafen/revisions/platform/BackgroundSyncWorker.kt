/*
 * Runs a WorkManager job that, when reminders are enabled and settings are complete, refreshes
 * server data through SyncRepository and then reschedules reminders. enqueue registers the unique
 * periodic request, and WorkManager then calls doWork on each tick. doWork builds its own store,
 * settings, catalog and family from shared preferences. Rescheduling runs on every path past the
 * early returns.
 */
package fr.renvafen.revisions.platform

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import fr.renvafen.revisions.data.AppSettings
import fr.renvafen.revisions.data.Backend
import fr.renvafen.revisions.data.Catalog
import fr.renvafen.revisions.data.Family
import fr.renvafen.revisions.data.SyncRepository
import java.util.concurrent.TimeUnit

// Tick périodique ~3 h (contrainte réseau). On rafraîchit la liste
// serveur puis on reprogramme les rappels.
// Un échec ne coûte qu'un "retry".
class BackgroundSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Returning success when reminders are off keeps the periodic schedule alive without
        // triggering a retry.
        if (!ReminderScheduler.isEnabled(applicationContext)) return Result.success()
        val prefs = SharedPrefsStore(applicationContext)
        val settings = AppSettings(prefs, AppConfig("", ""))
        if (!settings.isComplete) return Result.success()

        // Catalog is initialised from prefs before Family and the repository are built on the same
        // store.
        Catalog.init(prefs)
        val family = Family(prefs, AndroidClock)
        val syncRepo = SyncRepository(Backend(settings::config), family)

        return try {
            syncRepo.refresh()
            Result.success()
        } catch (e: Exception) {
            // A caught Exception becomes retry, so WorkManager reruns this tick instead of
            // dropping it.
            Result.retry()
        } finally {
            // finally runs after both success and a caught failure, so reminders are rescheduled
            // either way.
            ReminderScheduler.schedule(applicationContext)
        }
    }

    companion object {
        private const val NAME = "background-sync"

        fun enqueue(context: Context) {
            val request = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(
                3, TimeUnit.HOURS,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // KEEP : une périodique déjà planifiée est conservée telle quelle.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
