/*
 * Stores a local SQLite history of missed calls and a table of scheduled appointments with their
 * review state, and answers the queries the rest of the app needs over both. A single shared
 * instance is obtained through get, and every write method ends by calling bump, which advances
 * the changes counter so observers know to re-read. Phone numbers are always stored alongside a
 * normalized form, and every lookup by number compares that form. This means differently formatted
 * versions of the same number match. Call rows move through PENDING to SENT or another Status;
 * appointment rows carry a separate review_status that moves the same way.
 */
package rs.evnezo

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lokalna istorija (android sqlite) — redovi za propuštene pozive i redovi za zakazane termine.
 * Svi mutirajući metodi emituju na [changes].
 */
class HistoryDb private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "istorija.db", null, 2) {

    companion object {
        /**
         * StateFlow only emits when its value differs, so a counter that only goes up makes every
         * write visible to collectors. The number itself means nothing, and readers should simply
         * query again.
         */
        private val _changes = MutableStateFlow(0L) // raste na svakoj promeni tabela
        val changes: StateFlow<Long> = _changes

        /**
         * The Volatile field plus the second null check inside synchronized lets concurrent
         * callers share one helper and never open the database twice.
         */
        @Volatile private var instance: HistoryDb? = null
        fun get(context: Context): HistoryDb =
            instance ?: synchronized(this) { instance ?: HistoryDb(context).also { instance = it } }

        // Normalizacija broja: samo cifre, zadržava poslednjih 9
        fun normalize(number: String): String = number.filter { it.isDigit() }.takeLast(9)
    }

    /**
     * Runs only on a fresh install and builds the full version 2 schema, including appointments.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE history (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                call_log_id INTEGER UNIQUE,
                number TEXT NOT NULL,
                number_norm TEXT NOT NULL,
                call_time INTEGER NOT NULL,
                status TEXT NOT NULL,
                note TEXT,
                sms_time INTEGER
            )"""
        )
        // Serves wasMessagedSince, which filters on number_norm and then on a lower bound for
        // sms_time.
        db.execSQL("CREATE INDEX idx_norm ON history(number_norm, sms_time)")
        // Serves the call_time ordering in recent and the month range in monthStats.
        db.execSQL("CREATE INDEX idx_time ON history(call_time)")
        createAppointments(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version 1 database already has the history table, so the upgrade only adds
        // appointments and leaves existing call rows untouched.
        if (oldVersion < 2) createAppointments(db)
    }

    private fun createAppointments(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE appointments (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                number TEXT NOT NULL,
                number_norm TEXT NOT NULL,
                service TEXT,
                start_time INTEGER NOT NULL,
                duration_min INTEGER NOT NULL,
                status TEXT NOT NULL,
                source TEXT NOT NULL,
                review_status TEXT NOT NULL,
                review_time INTEGER,
                review_note TEXT,
                created INTEGER NOT NULL
            )"""
        )
        db.execSQL("CREATE INDEX idx_appt_start ON appointments(start_time)")
        // Column order matches the filter in lastReviewSince: equality on number_norm and
        // review_status, then a range on review_time.
        db.execSQL("CREATE INDEX idx_appt_review ON appointments(number_norm, review_status, review_time)")
    }

    // ---------------- Termini ----------------

    /** Upis zakazanog termina. */
    fun insertAppointment(
        name: String, number: String, service: String?,
        start: Long, durationMin: Int, source: ApptSource = ApptSource.MANUAL
    ): Long {
        val v = ContentValues().apply {
            put("name", name.trim())
            put("number", number.trim())
            // As an example, "+1 (555) 010-2030" keeps the digits 15550102030 and is stored as
            // 550102030, the last nine.
            put("number_norm", normalize(number))
            // A blank or whitespace-only service is stored as NULL rather than an empty string.
            put("service", service?.trim()?.takeIf { it.isNotBlank() })
            put("start_time", start)
            put("duration_min", durationMin)
            put("status", ApptStatus.ACTIVE.name)
            put("source", source.name)
            // New rows start ACTIVE with review NONE, which is exactly what dueForAutoReview looks
            // for.
            put("review_status", ReviewStatus.NONE.name)
            put("created", System.currentTimeMillis())
        }
        // SQLiteDatabase.insert returns -1 on failure. That value is passed back unchanged, and
        // bump still runs.
        val id = writableDatabase.insert("appointments", null, v)
        bump()
        return id
    }

    /** Termin po id-ju ili null ako ga nema (obrisan). */
    fun appointment(id: Long): Appointment? =
        queryAppointments("id = ?", arrayOf(id.toString()), "start_time").firstOrNull()

    /** Termini koji počinju u opsegu [from, to), bez obzira na status. */
    fun appointmentsBetween(from: Long, to: Long): List<Appointment> =
        queryAppointments("start_time >= ? AND start_time < ?", arrayOf(from.toString(), to.toString()), "start_time ASC")

    fun setAppointmentStatus(id: Long, status: ApptStatus) {
        val v = ContentValues().apply { put("status", status.name) }
        writableDatabase.update("appointments", v, "id = ?", arrayOf(id.toString()))
        bump()
    }

    fun deleteAppointment(id: Long) {
        writableDatabase.delete("appointments", "id = ?", arrayOf(id.toString()))
        bump()
    }

    /**
     * note is always written, so passing null clears an old note. review_time is only replaced
     * when a time is given.
     */
    fun setReview(id: Long, status: ReviewStatus, note: String? = null, time: Long? = null) {
        val v = ContentValues().apply {
            put("review_status", status.name)
            put("review_note", note)
            if (time != null) put("review_time", time)
        }
        writableDatabase.update("appointments", v, "id = ?", arrayOf(id.toString()))
        bump()
    }

    /** Flip PENDING → SENT; čisti belešku. */
    fun markReviewSentIfPending(id: Long) {
        // The update is conditional on the row still being PENDING. A row already SENT or changed
        // to another status is left alone, although bump still fires.
        val v = ContentValues().apply {
            put("review_status", "SENT")
            putNull("review_note")
        }
        writableDatabase.update(
            "appointments", v, "id = ? AND review_status = ?",
            arrayOf(id.toString(), "PENDING")
        )
        bump()
    }

    /** max(review_time) za normalizovani broj među SENT/PENDING zapisima od [since], ili null. */
    fun lastReviewSince(number: String, since: Long): Long? {
        // The caller's number is normalized so it compares against number_norm in the same form
        // the inserts stored.
        val norm = normalize(number)
        readableDatabase.rawQuery(
            "SELECT MAX(review_time) FROM appointments " +
                "WHERE number_norm = ? AND review_status IN (?, ?) AND review_time >= ?",
            arrayOf(norm, "SENT", "PENDING", since.toString())
        ).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0)
        }
        return null
    }

    /**
     * Neotkazani termini bez recenzije kojima je od kraja prošlo bar [hours] sati.
     * Termini čiji je taj trenutak stariji od 48h se ignorišu.
     */
    fun dueForAutoReview(now: Long, hours: Int): List<Appointment> {
        // Example: hours = 2 gives 7,200,000 ms. An appointment starting at 10:00 for 30 minutes
        // ends at 10:30, becomes due at 12:30, and is returned once now reaches 12:30.
        val thresh = hours * 3_600_000L
        // The second bound drops appointments whose due moment is more than 48 hours before now,
        // so a late first run does not send reviews for old visits.
        val cutoff = now - 172_800_000L // 48h
        // Arguments are bound as text and a sum has no column affinity, so the bounds are cast to
        // compare as numbers (an integer never compares >= a text value).
        return queryAppointments(
            "status != ? AND review_status = ? " +
                "AND start_time + duration_min * 60000 + ? <= CAST(? AS INTEGER) " +
                "AND start_time + duration_min * 60000 + ? >= CAST(? AS INTEGER)",
            arrayOf(
                "CANCELLED", ReviewStatus.NONE.name,
                thresh.toString(), now.toString(),
                thresh.toString(), cutoff.toString()
            ),
            "start_time ASC"
        )
    }

    /**
     * Callers supply the WHERE clause with ? placeholders and its arguments, and this method maps
     * each row into an Appointment.
     */
    private fun queryAppointments(where: String, args: Array<String>, order: String): List<Appointment> {
        val out = mutableListOf<Appointment>()
        // The cursor is read by position, so this array's order must match the getter indexes
        // below.
        val cols = arrayOf(
            "id", "name", "number", "service", "start_time", "duration_min", "status",
            "source", "review_status", "review_time", "review_note"
        )
        readableDatabase.query("appointments", cols, where, args, null, null, order).use { c ->
            while (c.moveToNext()) {
                // Unrecognized enum names in the database fall back to ACTIVE, MANUAL and NONE
                // instead of throwing. review_time stays null when the column is NULL.
                out.add(
                    Appointment(
                        c.getLong(0),
                        c.getString(1),
                        c.getString(2),
                        c.getString(3),
                        c.getLong(4),
                        c.getInt(5),
                        runCatching { ApptStatus.valueOf(c.getString(6)) }
                            .getOrDefault(ApptStatus.ACTIVE),
                        runCatching { ApptSource.valueOf(c.getString(7)) }
                            .getOrDefault(ApptSource.MANUAL),
                        runCatching { ReviewStatus.valueOf(c.getString(8)) }
                            .getOrDefault(ReviewStatus.NONE),
                        if (c.isNull(9)) null else c.getLong(9),
                        c.getString(10)
                    )
                )
            }
        }
        return out
    }

    /** Jedinstveni nedavno-propušteni brojevi od najnovijeg (DESC), jedan po normalizovanom broju. */
    fun recentMissedNumbers(limit: Int = 5): List<String> {
        val out = mutableListOf<String>()
        // Grouping by number_norm returns one row per normalized number. SQLite takes the bare
        // number column from the row holding MAX(call_time), so the newest formatting is returned.
        // Rows whose number had no digits have an empty norm and are excluded.
        readableDatabase.rawQuery(
            "SELECT number, MAX(call_time) t FROM history WHERE number_norm != '' " +
                "GROUP BY number_norm ORDER BY t DESC LIMIT $limit", null
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }

    fun insertCall(callLogId: Long, number: String, callTime: Long): Long {
        val v = ContentValues().apply {
            put("call_log_id", callLogId)
            put("number", number)
            put("number_norm", normalize(number))
            put("call_time", callTime)
            put("status", "PENDING")
        }
        // call_log_id is UNIQUE, so inserting the same call log entry again returns -1 and keeps
        // the existing row and its status.
        val id = writableDatabase.insertWithOnConflict("history", null, v, SQLiteDatabase.CONFLICT_IGNORE)
        bump()
        return id
    }

    /**
     * Like setReview, this clears note when none is given and keeps the previous sms_time unless a
     * new one is passed.
     */
    fun setStatus(id: Long, status: Status, note: String? = null, smsTime: Long? = null) {
        val v = ContentValues().apply {
            put("status", status.name)
            put("note", note)
            if (smsTime != null) put("sms_time", smsTime)
        }
        writableDatabase.update("history", v, "id = ?", arrayOf(id.toString()))
        bump()
    }

    /**
     * Only a row still PENDING becomes SENT and loses its note. Rows already finalized by
     * setStatus are not overwritten.
     */
    fun markSentIfPending(id: Long) {
        val v = ContentValues().apply {
            put("status", "SENT")
            putNull("note")
        }
        writableDatabase.update(
            "history", v, "id = ? AND status = ?",
            arrayOf(id.toString(), "PENDING")
        )
        bump()
    }

    /** Da li je ovom broju poslata (ili se šalje) poruka od datog trenutka. */
    fun wasMessagedSince(number: String, sinceMillis: Long): Boolean {
        val norm = normalize(number)
        // Rows with a NULL sms_time never satisfy the >= comparison, so only rows where a message
        // time was recorded count.
        return readableDatabase.rawQuery(
            "SELECT 1 FROM history WHERE number_norm = ? AND sms_time >= ? " +
                "AND status IN (?, ?) LIMIT 1",
            arrayOf(norm, sinceMillis.toString(), "SENT", "PENDING")
        ).use { it.moveToFirst() }
    }

    fun recent(limit: Int = 300): List<HistoryEntry> {
        val out = mutableListOf<HistoryEntry>()
        // An unrecognized status string is shown as FAILED rather than breaking the list.
        readableDatabase.rawQuery(
            "SELECT id, number, call_time, status, note FROM history " +
                "ORDER BY call_time DESC LIMIT $limit", null
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    HistoryEntry(
                        id = c.getLong(0),
                        number = c.getString(1),
                        callTime = c.getLong(2),
                        status = runCatching { Status.valueOf(c.getString(3)) }
                            .getOrDefault(Status.FAILED),
                        note = c.getString(4)
                    )
                )
            }
        }
        return out
    }

    fun monthStats(): MonthStats {
        // Midnight on the first day of the current month, in the device's default time zone, is
        // the lower bound for every count below.
        val cal = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.DAY_OF_MONTH, 1)
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        val start = cal.timeInMillis
        val db = readableDatabase

        var missed = 0
        var sent = 0
        // COUNT(*) counts every missed call since the month start, and the CASE sum counts those
        // whose status is SENT.
        db.rawQuery(
            "SELECT COUNT(*), SUM(CASE WHEN status = ? THEN 1 ELSE 0 END) " +
                "FROM history WHERE call_time >= ?",
            arrayOf("SENT", start.toString())
        ).use { c ->
            c.moveToFirst()
            missed = c.getInt(0)
            sent = c.getInt(1)
        }

        var autoScheduled = 0
        // Appointments with source LINK are counted by creation time, not by start time.
        db.rawQuery(
            "SELECT COUNT(*) FROM appointments WHERE source = ? AND created >= ?",
            arrayOf("LINK", start.toString())
        ).use { c ->
            c.moveToFirst()
            autoScheduled = c.getInt(0)
        }

        var reviewsSent = 0
        // Reviews are counted by review_time, so a review sent this month for an older appointment
        // still counts.
        db.rawQuery(
            "SELECT COUNT(*) FROM appointments WHERE review_status = ? AND review_time >= ?",
            arrayOf("SENT", start.toString())
        ).use { c ->
            c.moveToFirst()
            reviewsSent = c.getInt(0)
        }

        return MonthStats(missed, sent, autoScheduled, reviewsSent)
    }

    /**
     * Every write method calls this after its database call, whether or not any row changed.
     */
    private fun bump() { _changes.value = _changes.value + 1 }
}
