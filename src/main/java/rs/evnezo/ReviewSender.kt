/*
 * Sends review-request SMS messages for past appointments, either on demand or in batches. Both
 * paths go through sendNow, which runs a fixed series of gates, marks the history row PENDING and
 * hands the text to MissedCallProcessor.sendSms. Only processDue applies the quiet hours, the
 * auto-send settings and the 90-day repeat check.
 */
package rs.evnezo

import android.Manifest
import android.content.Context
import android.util.Log
import java.util.Calendar

/**
 * Šalje SMS sa zahtevom za recenziju klijentima posle termina.
 *
 *   • ručno — sendNow, bez noćnog mirovanja,
 *   • automatski — Watchdog poziva processDue(); noću (21h–9h) se ne šalje.
 */
object ReviewSender {

    /** Ne ponavljaj isti broj češće od ovoliko. */
    const val REPEAT_DAYS = 90
    /**
     * The 24L forces Long arithmetic. 90 days is 7,776,000,000 ms, which would overflow Int, whose
     * maximum is about 2.1 billion.
     */
    private const val REPEAT_MS = REPEAT_DAYS * 24L * 60 * 60 * 1000

    /** Noću ne šaljemo automatski. */
    const val QUIET_FROM = 21   // posle 21:00
    const val QUIET_TO = 9      // pre 09:00

    enum class Result { SENDING, NO_LINK, NO_PERMISSION, BAD_NUMBER, ALREADY_SENT, ERROR }

    /**
     * Vreme poslednjeg zahteva za recenziju ovom broju u poslednjih [REPEAT_DAYS]
     * dana, ili null ako ga nije bilo.
     */
    fun sentRecently(ctx: Context, number: String): Long? =
        HistoryDb.get(ctx).lastReviewSince(number, System.currentTimeMillis() - REPEAT_MS)

    /**
     * Slanje jednog zahteva za recenziju. Namerno nema noćno mirovanje.
     *
     * Ažurira `review_status` reda u istoriji (PENDING, pa FAILED pri grešci).
     */
    fun sendNow(ctx: Context, appt: Appointment): Result {
        val prefs = Prefs(ctx)
        val hist = HistoryDb.get(ctx)

        // Već poslato ili u toku: ne diraj.
        if (appt.reviewStatus == ReviewStatus.SENT) return Result.ALREADY_SENT
        // Refusing PENDING as well keeps a row already handed off by an earlier call from being
        // sent twice, provided appt reflects the stored status.
        if (appt.reviewStatus == ReviewStatus.PENDING) return Result.ALREADY_SENT

        // Bez podešenog linka nema slanja.
        if (prefs.reviewLink.isBlank()) return Result.NO_LINK

        // SMS permission
        if (!MissedCallProcessor.has(ctx, Manifest.permission.SEND_SMS))
            return Result.NO_PERMISSION

        // Broj mora imati bar 6 cifara.
        if (appt.number.filter(Char::isDigit).length < 6)
            // Separators are ignored: "064-12" has five digits and is rejected.
            return Result.BAD_NUMBER

        // Tekst u kome je ostao {link} ili koji je prazan se ne šalje.
        val text = prefs.reviewText()
        // A leftover {link} means the link was not substituted. It is reported as NO_LINK rather
        // than sent.
        if (text.contains(Prefs.LINK) || text.isBlank()) return Result.NO_LINK

        // Marked before sending so that a failure below has a row to overwrite with FAILED.
        hist.setReview(appt.id, ReviewStatus.PENDING, "Šalje se…", System.currentTimeMillis())

        return try {
            MissedCallProcessor.sendSms(ctx, appt.number, text, MissedCallProcessor.KIND_REVIEW, appt.id)
            // SENDING only means sendSms returned without throwing. The row stays PENDING until
            // the sent confirmation updates it.
            Result.SENDING
        } catch (e: Exception) {
            Log.e(TAG, "Recenzija nije poslata", e)
            hist.setReview(appt.id, ReviewStatus.FAILED, "Greška: ${e.message ?: e.javaClass.simpleName}")
            Result.ERROR
        }
    }

    /**
     * Automatski (iz Watchdog-a): šalje dospele termine ako je automatsko slanje
     * uključeno, link podešen i SMS dozvola data. Broj kome je zahtev već poslat
     * u poslednjih [REPEAT_DAYS] dana se preskače.
     */
    @Synchronized
    fun processDue(context: Context) {
        val app = context.applicationContext
        val prefs = Prefs(app)
        // The setting gates are checked before any database work, so a disabled setup returns
        // without touching history.
        if (!prefs.reviewAutoEnabled) return
        if (prefs.reviewLink.isBlank()) return
        if (!MissedCallProcessor.has(app, Manifest.permission.SEND_SMS)) return

        val now = System.currentTimeMillis()
        // Between 21:00 and 09:00 the whole batch waits for a later run.
        if (isQuiet(now)) return

        val hist = HistoryDb.get(app)

        for (a in hist.dueForAutoReview(now, prefs.reviewAutoHours)) {
            // A number with a review request in the last REPEAT_DAYS is marked SKIPPED instead of
            // being sent.
            if (sentRecently(app, a.number) != null) {
                hist.setReview(a.id, ReviewStatus.SKIPPED, "Već poslat zahtev u poslednjih 90 dana")
                continue
            }
            sendNow(app, a)
        }
    }

    /**
     * Je li trenutak u tihom periodu lokalno vreme (od 21h do 9h)?
     */
    fun isQuiet(time: Long): Boolean {
        val hour = Calendar.getInstance().apply { timeInMillis = time }
            .get(Calendar.HOUR_OF_DAY)
        // Wraps midnight: 21:00–23:59 and 00:00–08:59 are quiet, while 09:00 through 20:59 is not.
        return hour >= QUIET_FROM || hour < QUIET_TO
    }

    private const val TAG = "EvneZo"
}
