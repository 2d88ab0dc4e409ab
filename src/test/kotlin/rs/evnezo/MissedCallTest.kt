package rs.evnezo

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MissedCallTest {
    private lateinit var app: android.app.Application
    private val prefs get() = Prefs(app)
    private val db get() = HistoryDb.get(app)
    private val sms get() = app.sentSms

    @Before
    fun setUp() {
        app = freshApp(Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)
        prefs.bookingLink = "https://book.example/salon"
    }

    /** The sent-confirmation intent that MissedCallProcessor.sendSms made for a row's first part. */
    private fun sentIntent(row: Long, kind: String = "call", part: Int = 0): PendingIntent =
        PendingIntent.getBroadcast(
            app, 0,
            Intent(app, SmsSentReceiver::class.java).setAction("rs.evnezo.SMS_SENT").setData(Uri.parse("sms-$kind://$row/$part")),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )!!

    private fun confirm(row: Long, code: Int, kind: String = "call") {
        sentIntent(row, kind).send(code)
        ShadowLooper.idleMainLooper()
    }

    /** The phone-state broadcast of a call that ended (state IDLE). */
    private fun callEnded() {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.packageName)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun missedCallsAfterIdleGetBookingSmsAndTheirOutcome() {
        app.addCall("0641111111", System.currentTimeMillis() - 60_000)
        MissedCallProcessor.process(app)
        assertEquals("the first run only sets the baseline", 1L, prefs.lastCallId)
        assertEquals(0, db.recent().size)

        app.addCall("0641234567")
        app.addCall("+381 65 7654321")
        callEnded()
        // The receiver starts the service once its run has ended.
        waitFor(15_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals(2, db.recent().count { it.status == Status.PENDING })

        val (first, second) = db.recent().sortedBy { it.id }
        assertEquals(listOf("0641234567", "+381 65 7654321"), listOf(first.number, second.number))
        assertEquals("+381 65 7654321", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals(prefs.missedCallText(), sms.lastSentTextMessageParams.text)
        assert(sms.lastSentTextMessageParams.text.contains("https://book.example/salon"))
        assertEquals(CallMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        confirm(first.id, Activity.RESULT_OK)
        confirm(second.id, SmsManager.RESULT_ERROR_NO_SERVICE)
        val rows = db.recent().associateBy { it.id }
        assertEquals(Status.SENT, rows.getValue(first.id).status)
        assertEquals(Status.FAILED to "Nema signala", rows.getValue(second.id).let { it.status to it.note })
    }

    @Test
    fun callMonitoringRestartsWhenARunFails() {
        MissedCallProcessor.process(app)
        // A broken history database makes the receiver's run throw.
        db.writableDatabase.execSQL("DROP TABLE history")
        app.addCall("0641234567")
        callEnded()
        waitFor(15_000) { shadowOf(app).peekNextStartedService() != null }
    }

    @Test
    fun eachSkipRuleRecordsItsReason() {
        MissedCallProcessor.process(app)
        app.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            ContentValues().apply { put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+381 63 5555555") })
        fun missed(number: String, time: Long = System.currentTimeMillis()): HistoryEntry {
            app.addCall(number, time)
            MissedCallProcessor.process(app)
            return db.recent().maxBy { it.id }
        }
        assertEquals(Status.PENDING, missed("0641234567").status)
        assertEquals("Već poslata poruka u poslednjih 24 h", missed("+381641234567").note)
        assertEquals("Skriven ili nevažeći broj", missed("").note)
        assertEquals("Poziv je prestar (telefon/aplikacija nije radila)",
            missed("0642222222", System.currentTimeMillis() - 4 * 3_600_000L).note)
        prefs.skipContacts = true
        assertEquals("Broj je u imeniku", missed("0635555555").note)
        prefs.bookingLink = ""
        assertEquals("Link za zakazivanje nije unet u Podešavanjima", missed("0643333333").note)
        prefs.message = "Zvaću vas čim završim."
        assertEquals(Status.PENDING, missed("0644444444").status)
        prefs.workHoursEnabled = true
        prefs.workFrom = 600; prefs.workTo = 600
        assertEquals("Van radnog vremena", missed("0645555555").note)
        prefs.workHoursEnabled = false
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        assertEquals("Nema dozvole za slanje SMS-a", missed("0646666666").note)
        prefs.enabled = false
        val off = missed("0647777777")
        assertEquals(Status.SKIPPED to "Automatske poruke su isključene", off.status to off.note)
        app.addCall("0648888888", type = android.provider.CallLog.Calls.INCOMING_TYPE)
        MissedCallProcessor.process(app)
        assertEquals("an answered call is not recorded", off.id, db.recent().maxOf { it.id })
    }

    @Test
    fun sentReceiverKeepsAFailureAndUpdatesReviews() {
        MissedCallProcessor.process(app)
        prefs.message = "x".repeat(150) + " {link}"
        app.addCall("0641234567")
        MissedCallProcessor.process(app)
        val row = db.recent().first().id
        assertEquals("a long text goes as two parts", 2, sms.lastSentMultipartTextMessageParams.sentIntents.size)
        sentIntent(row, part = 1).send(SmsManager.RESULT_ERROR_RADIO_OFF)
        sentIntent(row, part = 0).send(Activity.RESULT_OK)
        ShadowLooper.idleMainLooper()
        assertEquals(Status.FAILED to "Mreža isključena (avionski režim?)", db.recent().first().let { it.status to it.note })

        app.sendBroadcast(Intent(app, SmsSentReceiver::class.java))
        ShadowLooper.idleMainLooper()

        prefs.reviewLinkInput = "https://g.page/r/salon"
        val appt = db.insertAppointment("Ana", "0641234567", null, System.currentTimeMillis(), 30)
        assertEquals(ReviewSender.Result.SENDING, ReviewSender.sendNow(app, db.appointment(appt)!!))
        confirm(appt, SmsManager.RESULT_ERROR_GENERIC_FAILURE, "review")
        assertEquals(ReviewStatus.FAILED, db.appointment(appt)!!.reviewStatus)
        db.setReview(appt, ReviewStatus.PENDING)
        confirm(appt, Activity.RESULT_OK, "review")
        db.appointment(appt)!!.let {
            assertEquals(ReviewStatus.SENT, it.reviewStatus)
            assertNull(it.reviewNote)
        }
        assertFalse(db.recent().any { it.status == Status.SENT })
    }
}
