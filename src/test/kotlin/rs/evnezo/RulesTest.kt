package rs.evnezo

import android.Manifest
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private lateinit var app: android.app.Application
    private val prefs get() = Prefs(app)
    private val db get() = HistoryDb.get(app)

    @Before
    fun setUp() {
        app = freshApp(Manifest.permission.SEND_SMS)
    }

    /** A local time in the first week of June 2026 (1 June is a Monday). */
    private fun june(day: Int, hour: Int, minute: Int = 0) =
        Calendar.getInstance().apply { clear(); set(2026, Calendar.JUNE, day, hour, minute) }.timeInMillis

    @Test
    fun workHoursFollowDaysAndRangesThatCrossMidnight() {
        assertTrue("off means always", prefs.isWithinWorkHours(june(7, 3)))
        prefs.workHoursEnabled = true
        assertTrue(prefs.isWithinWorkHours(june(1, 19, 59)))
        assertFalse("the end is excluded", prefs.isWithinWorkHours(june(1, 20)))
        assertFalse("Sunday is off by default", prefs.isWithinWorkHours(june(7, 12)))
        prefs.workFrom = 22 * 60
        prefs.workTo = 6 * 60
        prefs.workDays = 1 shl 4 // Friday only
        assertTrue(prefs.isWithinWorkHours(june(5, 23)))
        assertTrue("after midnight belongs to Friday", prefs.isWithinWorkHours(june(6, 2)))
        assertFalse(prefs.isWithinWorkHours(june(6, 23)))
        assertFalse(prefs.isWithinWorkHours(june(5, 12)))
    }

    @Test
    fun messagesAndLinksAreBuiltFromTheSettings() {
        prefs.message = "Zakažite: [link]"
        assertEquals("Zakažite: {link}", prefs.missedCallText())
        prefs.bookingLink = "  https://book.example  "
        assertEquals("Zakažite: https://book.example", prefs.missedCallText())
        prefs.message = "x".repeat(200)
        assertEquals(Prefs.MAX_MESSAGE, prefs.message.length)

        assertEquals("https://search.google.com/local/writereview?placeid=ChIJN1t_tDeuEmsRUsoyG83frY4",
            Links.reviewUrl(" ChIJN1t_tDeuEmsRUsoyG83frY4 "))
        assertEquals("https://g.page/r/abc", Links.reviewUrl("g.page/r/abc"))
        assertEquals("http://salon.rs", Links.reviewUrl("http://salon.rs"))
        assertEquals("", Links.reviewUrl(" "))

        assertEquals("1 SMS" to false, Links.smsInfo("Zdravo"))
        assertEquals("1 SMS (sa kvačicama staje max 70 znakova)" to false, Links.smsInfo("Ćao"))
        assertTrue(Links.smsInfo("č" + "a".repeat(80)).second)
        assertEquals("Ide kao 2 SMS-a" to true, Links.smsInfo("a".repeat(161)))
        assertEquals("Poruka je prazna" to true, Links.smsInfo(" "))
    }

    @Test
    fun historyMatchesNumbersAcrossFormatsAndTimeWindows() {
        val now = System.currentTimeMillis()
        val sent = db.insertCall(1, "+381 64 123 4567", now)
        db.setStatus(sent, Status.PENDING, "Šalje se…", now)
        db.markSentIfPending(sent)
        val skipped = db.insertCall(2, "065 000 1111", now - 1000)
        db.setStatus(skipped, Status.SKIPPED, "x", now)
        assertEquals("the same call log entry is recorded once", -1L, db.insertCall(2, "065 000 1111", now))
        assertTrue(db.wasMessagedSince("0641234567", now - 1000))
        assertFalse(db.wasMessagedSince("0641234567", now + 1))
        assertFalse("a skipped call was not messaged", db.wasMessagedSince("0650001111", 0))
        db.setStatus(sent, Status.FAILED, "late")
        db.markSentIfPending(sent)
        assertEquals(Status.FAILED, db.recent().first { it.id == sent }.status)
        db.insertCall(3, "0641234567", now - 2000)
        assertEquals(listOf("+381 64 123 4567", "065 000 1111"), db.recentMissedNumbers())
        assertEquals(MonthStats(missed = 3, sent = 0, viaLink = 0, reviews = 0), db.monthStats())

        fun ended(hoursAgo: Double, number: String = "0661234567") = db.insertAppointment(
            "Ana", number, " ", now - (hoursAgo * 3_600_000).toLong() - 1_800_000L, 30)
        val due = ended(3.0)
        ended(1.0)
        ended(51.0)
        db.setAppointmentStatus(ended(4.0), ApptStatus.CANCELLED)
        val done = ended(5.0)
        db.setAppointmentStatus(done, ApptStatus.DONE)
        assertEquals(listOf(done, due), db.dueForAutoReview(now, 2).map { it.id })
        assertNull("a blank service is stored as none", db.appointment(due)!!.service)

        assertNull(db.lastReviewSince("0661234567", 0))
        db.setReview(due, ReviewStatus.FAILED, "x", now)
        assertNull("a failed request does not count", db.lastReviewSince("0661234567", 0))
        db.setReview(due, ReviewStatus.SENT, null, now)
        assertEquals(now, db.lastReviewSince("+381 66 123 4567", now - 1))
        assertEquals(1, db.monthStats().reviews)
    }

    @Test
    fun reviewRequestsRefuseWhatCannotBeSent() {
        val id = db.insertAppointment("Ana", "064-12", null, System.currentTimeMillis(), 30)
        val appt = db.appointment(id)!!
        assertEquals(ReviewSender.Result.NO_LINK, ReviewSender.sendNow(app, appt))
        prefs.reviewLinkInput = "g.page/r/abc"
        assertEquals(ReviewSender.Result.BAD_NUMBER, ReviewSender.sendNow(app, appt))
        assertEquals(ReviewSender.Result.ALREADY_SENT, ReviewSender.sendNow(app, appt.copy(reviewStatus = ReviewStatus.PENDING)))
        assertEquals(ReviewSender.Result.ALREADY_SENT, ReviewSender.sendNow(app, appt.copy(reviewStatus = ReviewStatus.SENT)))
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        assertEquals(ReviewSender.Result.NO_PERMISSION, ReviewSender.sendNow(app, appt.copy(number = "0641234567")))
        assertEquals(ReviewStatus.NONE, db.appointment(id)!!.reviewStatus)
    }
}
