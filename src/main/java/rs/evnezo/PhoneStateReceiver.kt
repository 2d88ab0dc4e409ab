/*
 * Reacts to phone-state broadcasts. On a return to idle, it waits on a background thread, runs
 * MissedCallProcessor.process, logging any exception, then starts CallMonitorService either way.
 */
package rs.evnezo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import kotlin.concurrent.thread

/**
 * Kad se poziv završi (stanje IDLE), proverava dnevnik poziva i ponovo
 * pokreće CallMonitorService.
 */
class PhoneStateReceiver : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_IDLE) return
        // Kratko čekanje da se dnevnik poziva upiše, pa obrada na pozadinskoj niti.
        val pending = goAsync()
        val appCtx = context.applicationContext
        thread {
            try {
                Thread.sleep(4000)
                MissedCallProcessor.process(appCtx)
            } catch (e: Exception) {
                Log.w("EvneZo", "Obrada propuštenih poziva nije uspela", e)
            } finally {
                // Ponovo pokreni servis za praćenje poziva.
                CallMonitorService.start(appCtx)
                pending.finish()
            }
        }
    }
}
