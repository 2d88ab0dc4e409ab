/*
 * Creates the call-monitor notification channel once when the app process starts.
 */
package rs.evnezo

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CallMonitorService.createChannel(this)
    }
}
