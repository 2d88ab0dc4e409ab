/*
 * Host steps shared by the tests. Robolectric gives each test a new Application but keeps static
 * state, so the HistoryDb singleton of the previous test is closed and dropped here; it registers
 * the stand-ins from stubs/ and brings up WorkManager with work-testing's synchronous executor.
 */
package rs.evnezo

import android.app.Application
import android.content.ContentValues
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.SmsManager
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager
import rs.evnezo.stubs.CallLogProvider
import rs.evnezo.stubs.ContactsProvider

const val SIM = 1

fun freshApp(vararg permissions: String): Application {
    val app = RuntimeEnvironment.getApplication()
    HistoryDb::class.java.getDeclaredField("instance").apply {
        isAccessible = true
        (get(null) as HistoryDb?)?.close()
        set(null, null)
    }
    Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    // A phone with a SIM: SMS go out through its default SMS subscription.
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(SIM)
    shadowOf(app).grantPermissions(*permissions)
    return app
}

/** Adds a call to the call-log stand-in, as the phone does when a call ends. */
fun Application.addCall(number: String, time: Long = System.currentTimeMillis(), type: Int = CallLog.Calls.MISSED_TYPE) {
    contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
        put(CallLog.Calls.NUMBER, number)
        put(CallLog.Calls.TYPE, type)
        put(CallLog.Calls.DATE, time)
    })
}

/** Opens the app from the launcher, with the tutorial already seen unless [firstRun]. */
fun Application.launch(firstRun: Boolean = false): ActivityScenario<MainActivity> {
    Prefs(this).tutorialSeen = !firstRun
    return ActivityScenario.launch(packageManager.getLaunchIntentForPackage(packageName)!!)
}

/** What the SIM's SMS manager was last asked to send. */
val Application.sentSms: ShadowSmsManager
    get() = shadowOf(getSystemService(SmsManager::class.java).createForSubscriptionId(SIM))

/** Waits for work done on other threads (receivers, the service, workers) to show. */
fun waitFor(timeoutMs: Long = 10_000, what: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertTrue(what())
}
