/*
 * Runs a foreground service that watches the call log and periodically sends due reviews. All work
 * runs on one background HandlerThread. Call-log changes post a debounced
 * MissedCallProcessor.process run, and onCreate posts one immediate run. A self-rescheduling
 * runnable calls ReviewSender.processDue every five minutes. The companion's start launches the
 * service only when call-log permission is held, and onDestroy unregisters the observer and stops
 * the thread.
 */
package rs.evnezo

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.provider.CallLog
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Pozadinski servis u prvom planu; ContentObserver reaguje na promene u dnevniku poziva.
 */
class CallMonitorService : Service() {

    private lateinit var thread: HandlerThread
    /**
     * Both are assigned in onCreate; the observer callbacks and every runnable run on this single
     * thread, so processing and review sending never overlap.
     */
    private lateinit var handler: Handler

    private val runProcess = Runnable { MissedCallProcessor.process(this) }

    /**
     * Lazy so that the ContentObserver is built only after onCreate has assigned handler; an eager
     * initializer would read the uninitialized lateinit.
     */
    private val observer: ContentObserver by lazy {
        object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // Debounce: uzastopne promene se spajaju u jednu obradu.
                handler.removeCallbacks(runProcess)
                // Example: changes at 0 s and 1 s; the second removes the first post, so
                // processing runs once, at 2.5 s.
                handler.postDelayed(runProcess, 1500)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread("call-monitor").also { it.start() }
        handler = Handler(thread.looper)
        goForeground()
        try {
            contentResolver.registerContentObserver(
                CallLog.Calls.CONTENT_URI, true, observer,
            )
        } catch (e: SecurityException) {
            // Without the permission, the service still runs in the foreground and keeps the
            // review loop, but call-log changes are not observed.
            Log.w(TAG, "Nema dozvole za dnevnik poziva", e)
        }
        // Na svaki start proveri propuštene odmah.
        handler.post(runProcess)
        // Slanje zakazanih recenzija iz pozadine. Prvi put posle kratke pauze,
        // pa na svakih 5 min.
        handler.postDelayed(reviewTick, 10_000)
    }

    /**
     * Exceptions are logged instead of thrown, so the rescheduling below still happens and the
     * loop keeps running.
     */
    private val reviewTick = object : Runnable {
        override fun run() {
            try {
                ReviewSender.processDue(this@CallMonitorService)
            } catch (e: Exception) {
                Log.w(TAG, "Recenzije: ${e.message}")
            }
            handler.postDelayed(this, 5 * 60_000)
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which reruns
     * onCreate and its immediate check.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        try {
            // Failures here are ignored, for example when registration never succeeded.
            contentResolver.unregisterContentObserver(observer)
        } catch (e: Exception) {
        }
        // quitSafely discards delayed posts that are not yet due, which ends the reviewTick loop
        // and any pending debounced run.
        thread.quitSafely()
        super.onDestroy()
    }

    private fun goForeground() {
        createChannel(this)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Propušten poziv je aktivan")
            .setContentText("Automatski šaljem SMS na propuštene pozive")
            .setContentIntent(open)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        // The special-use type exists only from API 34; older versions pass 0.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        ServiceCompat.startForeground(this, NOTIF_ID, notification, fgsType)
    }

    companion object {
        private const val TAG = "EvneZo"
        private const val CHANNEL_ID = "monitor"
        private const val NOTIF_ID = 1

        /**
         * Creating a channel that already exists with the same ID changes nothing, so both App and
         * goForeground can call this.
         */
        fun createChannel(ctx: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Praćenje poziva", NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Stalna notifikacija koja omogućava rad u pozadini"
                setShowBadge(false)
            }
            ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        fun start(ctx: Context) {
            // Returns silently without READ_CALL_LOG; a failure to start is logged instead of
            // crashing the caller.
            if (!MissedCallProcessor.has(ctx, Manifest.permission.READ_CALL_LOG)) return
            try {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, CallMonitorService::class.java),
                )
            } catch (e: Exception) {
                Log.w(TAG, "Servis nije mogao da se pokrene: ${e.message}")
            }
        }
    }
}
