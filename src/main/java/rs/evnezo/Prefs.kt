/*
 * Keeps the app's settings in one private SharedPreferences file, each exposed as a typed property
 * whose getter falls back to a default when the key is absent. Setters use apply(), so a new value
 * can be read at once while the disk write happens in the background. Message templates are joined
 * with their links only at read time. isWithinWorkHours combines the work-hours fields to judge a
 * given moment.
 */
package rs.evnezo

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

class Prefs(context: Context) {
    /**
     * Opened through the application context, so a Prefs never holds an Activity or Service, and
     * all instances share the same file.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("podesavanja", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = sp.getBoolean("enabled", true)
        set(v) = sp.edit().putBoolean("enabled", v).apply()

    /**
     * Reads turn "[link]" into the {link} placeholder, so both spellings get substituted. Writes
     * keep at most MAX_MESSAGE characters, so a 200-character entry is stored as its first 160.
     */
    var message: String
        get() = (sp.getString("message", DEFAULT_MESSAGE) ?: DEFAULT_MESSAGE)
            .replace("[link]", LINK)
        set(v) = sp.edit().putString("message", v.take(MAX_MESSAGE)).apply()

    /**
     * Trimmed on save, so pasted surrounding spaces are dropped. Empty means no booking link is
     * set.
     */
    var bookingLink: String
        get() = sp.getString("booking_link", "") ?: ""
        set(v) = sp.edit().putString("booking_link", v.trim()).apply()

    /** Sirovo polje sa ekrana; gotov link se iz njega pravi u [reviewLink]. */
    var reviewLinkInput: String
        get() = sp.getString("review_link", "") ?: ""
        set(v) = sp.edit().putString("review_link", v.trim()).apply()

    /** Gotov link za slanje, izveden iz [reviewLinkInput]. */
    val reviewLink: String get() = Links.reviewUrl(reviewLinkInput)

    /**
     * Unlike message, this getter does no "[link]" rewriting, so only the {link} form works here.
     * Saves are capped at 160 characters as well.
     */
    var reviewMessage: String
        get() = sp.getString("review_message", DEFAULT_REVIEW) ?: DEFAULT_REVIEW
        set(v) = sp.edit().putString("review_message", v.take(MAX_MESSAGE)).apply()

    var reviewAutoEnabled: Boolean
        get() = sp.getBoolean("review_auto", false)
        set(v) = sp.edit().putBoolean("review_auto", v).apply()

    /** Koliko sati se čeka pre automatskog slanja recenzije. Podrazumevano 2. */
    var reviewAutoHours: Int
        get() = sp.getInt("review_auto_hours", 2)
        set(v) = sp.edit().putInt("review_auto_hours", v).apply()

    fun missedCallText(): String = Links.fill(message, bookingLink)
    /**
     * Uses the derived reviewLink, not the raw input. ReviewSender refuses to send if the result
     * is blank or still contains {link}.
     */
    fun reviewText(): String = Links.fill(reviewMessage, reviewLink)

    var tutorialSeen: Boolean
        get() = sp.getBoolean("tutorial_seen", false)
        set(v) = sp.edit().putBoolean("tutorial_seen", v).apply()

    /** Vremenski razmak u satima između dve poruke istom broju. Podrazumevano: 24. */
    var rateLimitHours: Int
        get() = sp.getInt("rate_limit_hours", 24)
        set(v) = sp.edit().putInt("rate_limit_hours", v).apply()

    var skipContacts: Boolean
        get() = sp.getBoolean("skip_contacts", false)
        set(v) = sp.edit().putBoolean("skip_contacts", v).apply()

    // ---- Radno vreme: SMS se šalje samo u zadatom radnom vremenu ----
    // Podrazumevano isključeno = poruka se šalje bez obzira koji je sat.
    var workHoursEnabled: Boolean
        get() = sp.getBoolean("work_enabled", false)
        set(v) = sp.edit().putBoolean("work_enabled", v).apply()

    /** Bitmapa aktivnih dana, bit 0 = Ponedeljak … 6 = Nedelja. Podrazumevano: pon–sub. */
    var workDays: Int
        get() = sp.getInt("work_days", 63)   // 63 = 0b0111111 (pon..sub)
        set(v) = sp.edit().putInt("work_days", v).apply()

    /** Početak radnog vremena kao minuti od ponoći (540 = 09:00). */
    var workFrom: Int
        get() = sp.getInt("work_from", 9 * 60)
        set(v) = sp.edit().putInt("work_from", v).apply()

    /** Kraj radnog vremena kao minuti od ponoći (1200 = 20:00). Može < workFrom (noćni opseg). */
    var workTo: Int
        get() = sp.getInt("work_to", 20 * 60)
        set(v) = sp.edit().putInt("work_to", v).apply()

    /** Poslednji zapamćeni ID poziva; -1 = nijedan. */
    var lastCallId: Long
        get() = sp.getLong("last_call_id", -1L)
        set(v) = sp.edit().putLong("last_call_id", v).apply()

    /** Je li [timeMillis] unutar radnog vremena? Ako je podešavanje isključeno
     *  (podrazumevano), uvek true. Opseg koji prelazi ponoć (workTo < workFrom)
     *  smatra se otvorenim do sledećeg jutra. */
    fun isWithinWorkHours(timeMillis: Long): Boolean {
        // With the feature off, day and time are ignored, so every moment counts as working time.
        if (!workHoursEnabled) return true
        val cal = Calendar.getInstance().apply { this.timeInMillis = timeMillis }
        // Calendar: 1=Ned..7=Sub → udešavamo na 0=Pon..6=Ned da se poklapa sa bitmapom.
        val dow = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
        // Minutes since local midnight, e.g. 14:35 gives 14*60+35 = 875, the same unit as workFrom
        // and workTo.
        val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val from = workFrom
        val to = workTo
        // Tests bit d of the day bitmap. With the default 63 (bits 0–5), day(5) for Saturday is
        // true and day(6) for Sunday is false.
        val day = { d: Int -> (workDays shr d) and 1 == 1 }
        return when {
            // Same-day range, half-open: with 540–1200 a call at 19:59 (1199) counts and one at
            // 20:00 (1200) does not. If from equals to, nothing matches.
            from <= to -> day(dow) && minuteOfDay in from until to
            // Noćni opseg (npr. 22:00–06:00): posle ponoći pripada prethodnom danu.
            minuteOfDay >= from -> day(dow)
            // The early-morning part belongs to the day before: at 02:00 on Monday (dow 0),
            // Sunday's bit (0+6)%7 = 6 is checked. Times between to and from, like 12:00, give
            // false.
            minuteOfDay < to -> day((dow + 6) % 7)
            else -> false
        }
    }

    companion object {
        const val LINK = "{link}"
        const val MAX_MESSAGE = 160

        // {link} se pri slanju zamenjuje linkom za zakazivanje.
        const val DEFAULT_MESSAGE =
            "Zdravo, trenutno radim i ne mogu da se javim. Termin mozete zakazati ovde: " +
                "{link} Hvala, Salon X"

        // {link} se pri slanju zamenjuje linkom za recenziju.
        const val DEFAULT_REVIEW =
            "Hvala sto ste bili kod nas! Ako imate minut, ostavite nam recenziju: {link}"

        const val DOWNLOAD_URL = "https://app-download.example"

        // Pon=0 … Ned=6, u istom redu kao bit-ovi bitmape workDays.
        val DAY_LABELS = listOf("Pon", "Uto", "Sre", "Čet", "Pet", "Sub", "Ned")
    }
}
