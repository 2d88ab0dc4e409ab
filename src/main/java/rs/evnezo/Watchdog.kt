/*
 * Runs a periodic background job. Each run processes missed calls, sends due review requests and
 * restarts the call monitoring service, in that order, and always reports success.
 */
package rs.evnezo

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodični posao (na 15 minuta) koji obrađuje propuštene pozive, šalje
 * dospele zahteve za recenziju i ponovo pokreće [CallMonitorService].
 */
class Watchdog(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        fun schedule(ctx: Context) {
            try {
                val req = PeriodicWorkRequest.Builder(Watchdog::class.java, 15, TimeUnit.MINUTES).build()
                // KEEP with the unique name "watchdog" means repeated schedule calls leave an
                // existing schedule and its timing untouched. 15 minutes is WorkManager's minimum
                // periodic interval.
                WorkManager.getInstance(ctx)
                    .enqueueUniquePeriodicWork("watchdog", ExistingPeriodicWorkPolicy.KEEP, req)
            } catch (e: Exception) {
                // Failures are only logged, so callers of schedule never see an exception.
                Log.w("EvneZo", "Watchdog nije zakazan: ${e.message}")
            }
        }
    }

    override suspend fun doWork(): Result {
        // Obrađuje propuštene pozive koje receiver nije stigao da obradi.
        try {
            MissedCallProcessor.process(applicationContext)
        } catch (e: Exception) {
            Log.w("EvneZo", "Obrada propuštenih poziva nije uspela", e)
        }
        ReviewSender.processDue(applicationContext)
        CallMonitorService.start(applicationContext)
        return Result.success()
    }
}
