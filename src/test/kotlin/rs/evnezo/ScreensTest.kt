/*
 * UI tests that launch MainActivity from its launcher intent under Robolectric and drive the
 * Compose screens by their visible Serbian texts. Each test starts from freshApp, which drops the
 * previous HistoryDb singleton. Most tests seed HistoryDb before app.launch, so the first load
 * already sees those rows. They then check the screen, and also what the taps stored in Prefs or
 * HistoryDb, which intents were started and what the SIM's SMS shadow was asked to send. The shows
 * helpers poll because lists load off the main thread; tap waits for idle after every click.
 */
package rs.evnezo

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import java.util.Calendar
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowDialog
import rs.evnezo.ui.dayLabel
import rs.evnezo.ui.fmtTime
import rs.evnezo.ui.startOfDay
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.evnezo.ui.qrCode

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * An empty rule holds no content of its own; it finds the activity that launch starts, so each
     * test must launch before it queries nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set anew in setUp for every test; no runtime permissions are granted unless a test grants
     * them itself.
     */
    private lateinit var app: android.app.Application
    /**
     * Builds a new Prefs(app) on every read, so no Prefs instance is kept between a tap and the
     * assertion that follows it.
     */
    private val prefs get() = Prefs(app)

    @Before
    fun setUp() {
        app = freshApp()
    }

    /**
     * onNodeWithText expects exactly one match when asserted or acted on, so repeated labels such
     * as Završeno go through onAllNodesWithText instead.
     */
    private fun text(t: String) = compose.onNodeWithText(t)
    /**
     * Waits until a lazy list can scroll to the node: screens load their data on Dispatchers.IO,
     * which Compose does not wait for, and compose only the rows in view.
     */
    private fun shows(m: SemanticsMatcher) = compose.waitUntil(5_000) {
        // runCatching turns a failed scroll, while the row is not yet loaded or composed, into
        // false so waitUntil retries; after 5 s waitUntil throws. onNode requires exactly one
        // scrollable list on the screen.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess
    }
    private fun shows(t: String) = shows(hasText(t))
    /**
     * Waiting for idle after the click lets navigation and recomposition settle before the next
     * lookup.
     */
    private fun tap(t: String) = text(t).performClick().also { compose.waitForIdle() }
    /**
     * Scrolls first, so buttons below the visible part of a scrollable column can still be
     * clicked.
     */
    private fun scrollTap(t: String) = text(t).performScrollTo().performClick().also { compose.waitForIdle() }
    /**
     * Finds a switch by the title in its own row, as a sibling of the toggle. This works only
     * while a single toggle shares a parent with that title.
     */
    private fun switchBeside(title: String): SemanticsNodeInteraction =
        compose.onNode(isToggleable() and hasAnySibling(hasText(title))).performScrollTo()

    @Test
    fun startCreatesTheChannelAndTheTutorialLeadsToSettings() {
        // firstRun = true stores tutorialSeen as false, so the tutorial opens instead of home.
        val scenario = app.launch(firstRun = true)
        // The channel already exists right after launch, before any interaction.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("monitor"))
        text("Nijedan propušten poziv više").assertExists()
        // Five Dalje taps reach the last page, which has Počnimo and no Preskoči.
        repeat(5) { tap("Dalje") }
        text("Pratite rezultate").assertExists()
        text("Preskoči").assertDoesNotExist()
        tap("Počnimo")
        text("Automatske poruke").assertExists()
        assertTrue(prefs.tutorialSeen)

        // The tutorial can be restarted from settings, and it can be left in two ways: Preskoči or
        // the back press.
        scrollTap("Prekreni tutorijal od početka")
        tap("Preskoči")
        text("Automatske poruke").assertExists()
        scrollTap("Prekreni tutorijal od početka")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        text("Kratak vodič").assertDoesNotExist()
        text("Automatske poruke").assertExists()
    }

    @Test
    fun homeShowsTheMonthTodayAndNoticesThatOpenSettings() {
        val db = HistoryDb.get(app)
        // One SENT call dated now, so both the missed-call count and the sent-message count on
        // home read 1.
        db.setStatus(db.insertCall(1, "0641234567", System.currentTimeMillis()), Status.SENT)
        app.launch()
        // There are no appointments yet, so the empty-day text shows.
        shows("Danas nema upisanih termina. Upišite termin da bi mušterija posle dobila zahtev za recenziju.")
        shows(hasText("1") and hasAnySibling(hasText("propuštenih poziva")))
        shows(hasText("1") and hasAnySibling(hasText("poslatih poruka")))
        // Inserted after launch: Ana must appear without relaunching, and the cancelled Bojan must
        // stay hidden.
        db.insertAppointment("Ana", "0641234567", "Šišanje", System.currentTimeMillis(), 30)
        db.setAppointmentStatus(db.insertAppointment("Bojan", "0651234567", null, System.currentTimeMillis(), 30), ApptStatus.CANCELLED)
        shows("Ana")
        text("Bojan").assertDoesNotExist()
        // Fresh prefs have no booking link while the missed-call text holds {link}, so this
        // warning shows.
        shows("Poruka za propušten poziv sadrži {link}, a link za zakazivanje nije unet. Dok ga ne unesete, poruke se ne šalju.")
        shows("＋ Zakaži")
        tap("＋ Zakaži")
        text("Dodaj termin").assertExists()
        tap("Odustani")
        // No permissions were granted in this test, which is why the setup notice appears.
        shows("Podešavanje nije završeno: poruke se možda ne šalju.")
        tap("Otvori podešavanja")
        text("Automatske poruke").assertExists()
    }

    @Test
    fun callsShowOutcomesAndWhetherMissedCallsAreAnswered() {
        // Granting both permissions is what lets the Pozivi status read as active below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS)
        val db = HistoryDb.get(app)
        db.setStatus(db.insertCall(1, "0641234567", System.currentTimeMillis()), Status.SENT)
        // The failure reason must show in the same node as the number.
        db.setStatus(db.insertCall(2, "0659876543", System.currentTimeMillis()), Status.FAILED, "Nema signala")
        app.launch()
        tap("Pozivi")
        shows("Aktivno: propušteni pozivi dobijaju SMS")
        shows("SMS poslat")
        shows(hasText("0659876543") and hasText("Nema signala"))
        shows("0641234567")
        // Tapping a number opens the add dialog with the number already in its phone field.
        tap("0641234567")
        compose.onNode(hasSetTextAction() and hasText("0641234567")).assertExists()
        tap("Odustani")

        tap("Podešavanja")
        // Turning off Automatske poruke stores enabled = false, and the Pozivi status follows it.
        switchBeside("Automatske poruke").performClick()
        assertFalse(prefs.enabled)
        tap("Pozivi")
        shows("Neaktivno: poruke su isključene")
    }

    @Test
    fun settingsStoreEachChoice() {
        val scenario = app.launch()
        tap("Podešavanja")
        text("Podešavanje (obavezno)").assertExists()
        tap("Dodeli dozvole")
        // Dodeli dozvole must request exactly REQUIRED_PERMISSIONS; toSet ignores their order.
        scenario.onActivity { assertEquals(MainActivity.REQUIRED_PERMISSIONS.toSet(), shadowOf(it).lastRequestedPermission.requestedPermissions.toSet()) }
        shadowOf(app).grantPermissions(*MainActivity.REQUIRED_PERMISSIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Shadow grants trigger no callback. Stepping back to STARTED and then RESUMED makes the
        // activity resume, so the setup check runs again.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        text("Sve je spremno ✓").assertExists()

        // Each typed value is written to Prefs at once, with no save button.
        compose.onNode(hasSetTextAction() and hasText("Link za zakazivanje termina")).performTextInput("https://book.example")
        assertEquals("https://book.example", prefs.bookingLink)
        // Once the link is set, the screen shows the missed-call text exactly as Prefs builds it.
        text(prefs.missedCallText()).assertExists()
        scrollTap("1 h")
        assertEquals(1, prefs.rateLimitHours)
        switchBeside("Ne šalji brojevima iz imenika").performClick()
        assertTrue(prefs.skipContacts)
        switchBeside("Šalji samo u radno vreme").performClick()
        scrollTap("Ned")
        assertEquals(127, prefs.workDays)
        compose.onNode(hasSetTextAction() and hasText("Vaš link za recenzije (Google)")).performScrollTo().performTextInput("g.page/r/abc")
        text("Šaljemo: https://g.page/r/abc").assertExists()
        switchBeside("Automatski posle termina").performClick()
        scrollTap("3 h")
        // Compares both stored values in one pair: auto-review switched on, and 3 as the chosen
        // delay.
        assertEquals(true to 3, prefs.reviewAutoEnabled to prefs.reviewAutoHours)
    }

    @Test
    fun helpOpensSettingsScreensWithAFallback() {
        // With checkActivities on, starting an intent that resolves to nothing throws. Only the
        // app-details intent is registered, so Otvori Autostart must end on that fallback.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" }
        })
        app.launch()
        tap("Podešavanja")
        scrollTap("Kako to radi (uputstvo)")
        text("Uputstvo").assertExists()
        scrollTap("Otvori Autostart")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        scrollTap("← Nazad")
        text("Automatske poruke").assertExists()
    }

    @Test
    fun shareShowsTheDownloadQrAndSendsTheLink() {
        val scenario = app.launch()
        tap("Podešavanja")
        scrollTap("Uključi primere")
        compose.onNode(hasContentDescription("QR kod za preuzimanje")).assertExists()
        text(Prefs.DOWNLOAD_URL).assertExists()
        scrollTap("Pošalji link porukom")
        val sms = shadowOf(app).nextStartedActivity
        // SENDTO with a bare smsto: has no recipient, so the user picks one in the messaging app.
        assertEquals(Intent.ACTION_SENDTO to "smsto:", sms.action to sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains(Prefs.DOWNLOAD_URL))
        // The screen's QR image, enlarged as it is drawn, decodes to the download link.
        val qr = qrCode(Prefs.DOWNLOAD_URL).let { Bitmap.createScaledBitmap(it, it.width * 4, it.height * 4, false) }
        // getPixels fills ARGB ints row by row in the order that RGBLuminanceSource reads them.
        // Scaling by 4 without filtering keeps the module edges sharp.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals(Prefs.DOWNLOAD_URL, QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)

        scrollTap("← Nazad na podešavanja")
        text("Automatske poruke").assertExists()
        scrollTap("Uključi primere")
        // The back press leaves the share screen too, landing on settings.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        text("Automatske poruke").assertExists()
    }

    /**
     * Matches the editable field by its label text, which hasText also matches.
     */
    private fun field(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    /** Sets the add dialog's date, [days] from today, through its date picker. */
    private fun pickDate(days: Int) {
        // The date chip reads Danas or Sutra depending on the date already chosen; clicking it
        // opens a DatePickerDialog.
        compose.onNode(hasClickAction() and (hasText("Danas") or hasText("Sutra"))).performScrollTo().performClick()
        // Calendar.add rolls over month and year ends; MONTH is zero-based, the same as updateDate
        // expects.
        val c = Calendar.getInstance().apply { add(Calendar.DATE, days) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the dialog's pending callbacks on the main looper, so the chosen date reaches the
        // dialog state before Compose is checked.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun terminiListsDaysAndHistoryAndAddsAppointments() {
        val db = HistoryDb.get(app)
        db.setStatus(db.insertCall(1, "0641234567", System.currentTimeMillis()), Status.SENT)
        // 10 * 3_600_000 ms puts the appointment at 10:00 on the day that startOfDay gives for
        // offset -3, so it falls under Istorija.
        val earlier = startOfDay(System.currentTimeMillis(), -3) + 10 * 3_600_000L
        db.insertAppointment("Vesna", "0601112222", null, earlier, 30)
        app.launch()
        tap("Termini")
        shows("Istorija")
        // A past row is labelled as day, two spaces, then start–end. 1_800_000 ms is the 30-minute
        // length given at insert.
        shows("${dayLabel(earlier)}  ${fmtTime(earlier)}–${fmtTime(earlier + 1_800_000L)}")

        tap("+ Dodaj")
        // Validation checks the name first and the number second, one message at a time.
        tap("Sačuvaj")
        text("Unesite ime mušterije.").assertExists()
        field("Ime mušterije", "Ana")
        tap("Sačuvaj")
        text("Unesite broj telefona.").assertExists()
        // The dialog lists the recent missed call; tapping it fills the phone field.
        tap("0641234567")
        pickDate(0)
        tap("Sačuvaj")
        text("Dodaj termin").assertDoesNotExist()

        tap("+ Dodaj")
        pickDate(1)
        field("Ime mušterije", "Boris")
        field("Broj telefona", "0659998877")
        field("Usluga (nije obavezno)", "Šišanje")
        tap("Sačuvaj")
        shows("Sutra")
        shows("Šišanje")
        val today = startOfDay(System.currentTimeMillis())
        // Each day is the window from one startOfDay to the next, so Ana saved with Danas lands in
        // today and Boris in tomorrow.
        assertEquals(listOf("Ana" to "0641234567"),
            db.appointmentsBetween(today, startOfDay(today, 1)).map { it.name to it.number })
        assertEquals(listOf("Boris"), db.appointmentsBetween(startOfDay(today, 1), startOfDay(today, 2)).map { it.name })
        shows("Danas")
    }

    @Test
    fun finishingSendsAReviewOnceAndAsksBeforeARepeat() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        prefs.reviewLinkInput = "https://g.page/r/salon"
        val db = HistoryDb.get(app)
        val start = startOfDay(System.currentTimeMillis()) + 10 * 3_600_000L
        db.insertAppointment("Ana", "0641234567", null, start, 30)
        // The same number in another format, one hour later, so the repeat check below has to
        // match it across formats.
        db.insertAppointment("Ana", "+381 64 1234567", null, start + 3_600_000L, 30)
        val sms = app.sentSms
        app.launch()
        tap("Termini")
        shows("Završeno")
        // The first Završeno belongs to the 10:00 appointment, the one for 0641234567.
        compose.onAllNodesWithText("Završeno")[0].performClick()
        compose.waitForIdle()
        assertEquals("0641234567" to prefs.reviewText(), sms.lastSentTextMessageParams.let { it.destinationAddress to it.text })
        shows("Zahtev za recenziju se šalje…")
        // Firing the sentIntent with RESULT_OK stands for the carrier's confirmation, which turns
        // the card from sending to sent.
        sms.lastSentTextMessageParams.sentIntent.send(Activity.RESULT_OK)
        shows("Zahtev za recenziju poslat")

        // Cleared so that the null check after Ne šalji proves nothing was sent.
        sms.clearLastSentTextMessageParams()
        shows("Završeno")
        tap("Završeno")
        // The second appointment's number matches the one already sent to, so the app asks before
        // sending again.
        text("Već poslat zahtev").assertExists()
        tap("Ne šalji")
        assertNull(sms.lastSentTextMessageParams)
        shows("Pošalji zahtev za recenziju")
        tap("Pošalji zahtev za recenziju")
        tap("Pošalji ipak")
        // The repeat goes to the number as stored on that appointment, not to the earlier form.
        assertEquals("+381 64 1234567", sms.lastSentTextMessageParams.destinationAddress)
    }

    @Test
    fun cardsCancelDeleteAndExplainAMissingReviewLink() {
        val db = HistoryDb.get(app)
        val start = startOfDay(System.currentTimeMillis()) + 10 * 3_600_000L
        val ana = db.insertAppointment("Ana", "0641234567", null, start, 30)
        val bojan = db.insertAppointment("Bojan", "0651234567", null, start + 3_600_000L, 30)
        app.launch()
        tap("Termini")
        shows("Završeno")
        compose.onAllNodesWithText("Završeno")[0].performClick()
        compose.waitForIdle()
        // No review link is set, so finishing explains that. The appointment is still marked DONE,
        // as checked below.
        text("Nema linka za recenziju").assertExists()
        tap("U redu")
        text("Nema linka za recenziju").assertDoesNotExist()
        assertEquals(ApptStatus.DONE, db.appointment(ana)!!.status)

        shows("Otkaži")
        tap("Otkaži")
        text("Otkazati termin?").assertExists()
        tap("Otkaži termin")
        shows("Otkazan")
        assertEquals(ApptStatus.CANCELLED, db.appointment(bojan)!!.status)

        shows("Obriši")
        compose.onAllNodesWithText("Obriši")[0].performClick()
        // The deletion finishes off the main thread, so this polls until no Ana row remains rather
        // than asserting at once.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Ana").fetchSemanticsNodes().isEmpty() }
        assertNull(db.appointment(ana))
    }
}
