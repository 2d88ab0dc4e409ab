package rs.evnezo

import android.Manifest
import android.app.NotificationManager
import android.provider.CallLog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private lateinit var app: android.app.Application
    private val zone = TimeZone.getDefault()
    private val prefs get() = Prefs(app)
    private val db get() = HistoryDb.get(app)
    private val sms get() = app.sentSms

    @Before
    fun setUp() {
        app = freshApp(Manifest.permission.SEND_SMS)
        prefs.bookingLink = "https://book.example"
        prefs.reviewLinkInput = "https://g.page/r/salon"
        prefs.reviewAutoEnabled = true
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Makes the local clock read [hour] o'clock now, as in a time zone where it is that hour. */
    private fun localHour(hour: Int) {
        val utc = ZonedDateTime.now(ZoneOffset.UTC).hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((hour - utc + 36) % 24 - 12)))
    }

    /** An appointment that ended [hoursAgo] hours ago. */
    private fun pastAppointment(number: String, hoursAgo: Int) =
        db.insertAppointment("Ana", number, null, System.currentTimeMillis() - hoursAgo * 3_600_000L - 1_800_000L, 30)

    @Test
    fun callMonitorRunsInForegroundAndWatchesTheCallLog() {
        CallMonitorService.start(app)
        assertNull("not started without READ_CALL_LOG", shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        CallMonitorService.start(app)
        assertEquals(CallMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val controller = Robolectric.buildService(CallMonitorService::class.java).create()
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("monitor", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            app.getSystemService(NotificationManager::class.java).getNotificationChannel("monitor").importance)
        waitFor { prefs.lastCallId == 0L }
        app.addCall("0641234567")
        // The observer's debounced run is due 1.5 s after the change, on the service's clock.
        waitFor { ShadowSystemClock.advanceBy(Duration.ofMillis(500)); db.recent().singleOrNull()?.status == Status.PENDING }

        controller.destroy()
        assertTrue(shadowOf(app.contentResolver).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty())
    }

    @Test
    fun watchdogIsScheduledOnceAndItsRunDoesAllThreeJobs() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        MissedCallProcessor.process(app)
        app.addCall("0641234567")
        localHour(12)
        val appt = pastAppointment("0659876543", 3)

        Watchdog.schedule(app)
        Watchdog.schedule(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("watchdog").get().single()
        assertEquals(15 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        fun runEnded() = waitFor { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.ENQUEUED }
        // The test WorkManager runs periodic work at once on enqueue, as a first period.
        waitFor { db.appointment(appt)!!.reviewStatus == ReviewStatus.PENDING }
        assertEquals(Status.PENDING, db.recent().single().status)
        runEnded()
        assertEquals(CallMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        app.addCall("0651112233")
        driver.setPeriodDelayMet(work.id)
        waitFor { db.recent().size == 2 }
        runEnded()

        // A run whose call processing fails still restarts the service.
        shadowOf(app).clearStartedServices()
        db.writableDatabase.execSQL("DROP TABLE history")
        app.addCall("0652223344")
        driver.setPeriodDelayMet(work.id)
        waitFor { shadowOf(app).peekNextStartedService() != null }
    }

    @Test
    fun automaticReviewsWaitForDaytimeAndSkipRecentNumbers() {
        val due = pastAppointment("0641234567", 3)
        val asked = pastAppointment("0659876543", 3)
        val earlier = pastAppointment("+381 65 9876543", 24 * 10)
        db.setReview(earlier, ReviewStatus.SENT, null, System.currentTimeMillis() - 10 * 86_400_000L)
        val tooSoon = pastAppointment("0661111111", 1)

        localHour(23)
        ReviewSender.processDue(app)
        assertEquals(ReviewStatus.NONE, db.appointment(due)!!.reviewStatus)
        localHour(12)
        prefs.reviewAutoEnabled = false
        ReviewSender.processDue(app)
        assertEquals(ReviewStatus.NONE, db.appointment(due)!!.reviewStatus)

        prefs.reviewAutoEnabled = true
        ReviewSender.processDue(app)
        assertEquals(ReviewStatus.PENDING, db.appointment(due)!!.reviewStatus)
        assertEquals("0641234567", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(prefs.reviewText(), sms.lastSentTextMessageParams.text)
        assertTrue(prefs.reviewText().endsWith("https://g.page/r/salon"))
        db.appointment(asked)!!.let {
            assertEquals(ReviewStatus.SKIPPED to "Već poslat zahtev u poslednjih 90 dana", it.reviewStatus to it.reviewNote)
        }
        assertEquals(ReviewStatus.NONE, db.appointment(tooSoon)!!.reviewStatus)
    }
}
