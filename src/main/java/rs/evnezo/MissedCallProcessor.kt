/*
 * Turns new call-log entries into automatic SMS replies. process reads rows with an _ID above the
 * stored lastCallId in ascending order, advancing that marker for every row. It passes each missed
 * call to handleMissed, which writes a history row and runs a chain of checks. The first check
 * that fails marks the row SKIPPED with its reason; otherwise the row becomes PENDING and sendSms
 * dispatches the text. The final result arrives later through SmsSentReceiver broadcasts keyed by
 * row id.
 */
package rs.evnezo

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Jezgro aplikacije: čita dnevnik poziva i za svaki novi propušteni poziv
 * pokušava da pošalje SMS (ili pamti razlog zašto nije poslat).
 */
object MissedCallProcessor {

    private const val TAG = "EvneZo"
    const val KIND_CALL = "call"
    const val KIND_REVIEW = "review"
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    private const val MAX_AGE_MS = 3 * 60 * 60 * 1000L // 3 h

    /** Obrađuje nove stavke dnevnika poziva posle poslednjeg obrađenog ID-a. */
    @Synchronized
    fun process(context: Context) {
        // Synchronization on the object stops two overlapping calls from reading the same
        // lastCallId and handling one call twice.
        val ctx = context.applicationContext
        if (!has(ctx, Manifest.permission.READ_CALL_LOG)) return
        val prefs = Prefs(ctx)
        val db = HistoryDb.get(ctx)
        val resolver = ctx.contentResolver

        // Prvo pokretanje: ne dirati stari dnevnik, samo zapamtiti poslednji ID.
        if (prefs.lastCallId < 0) {
            // Storing the newest existing ID, or 0 for an empty log, sets the baseline. If the
            // query returns null, lastCallId stays negative and the next run tries again.
            resolver.query(
                CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls._ID),
                null, null, "${CallLog.Calls._ID} DESC"
            )?.use { c ->
                prefs.lastCallId = if (c.moveToFirst()) c.getLong(0) else 0
            }
            Log.i(TAG, "Inicijalizovano, poslednji ID = ${prefs.lastCallId}")
            return
        }

        // When permission is revoked or the query yields null, the run ends without moving
        // lastCallId, so those rows are read later.
        val cursor = try {
            resolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls._ID,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                ),
                "${CallLog.Calls._ID} > ?",
                arrayOf(prefs.lastCallId.toString()),
                "${CallLog.Calls._ID} ASC"
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "Nema dozvole za dnevnik poziva", e)
            null
        } ?: return

        // Each id is stored before handleMissed runs, so an exception while handling a call does
        // not replay it on the next run.
        cursor.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val number = c.getString(1) ?: ""
                val type = c.getInt(2)
                val date = c.getLong(3)
                // Uvek napredovati — i za preskočene pozive, da ne blokiraju red.
                prefs.lastCallId = id
                if (type == CallLog.Calls.MISSED_TYPE) {
                    handleMissed(ctx, prefs, db, id, number, date)
                }
            }
        }
    }

    /**
     * History is written first, so every missed call appears in the database even when no SMS is
     * sent. The checks run from cheapest to costliest: settings, number, age, hours, permission,
     * contacts lookup, rate limit, then text.
     */
    private fun handleMissed(
        ctx: Context, prefs: Prefs, db: HistoryDb,
        callId: Long, rawNumber: String, callTime: Long
    ) {
        val number = rawNumber.ifBlank { "Skriven broj" }
        val rowId = db.insertCall(callId, number, callTime)
        // A negative rowId means no history row was created, so nothing is sent and no status is
        // written.
        if (rowId < 0) return
        val now = System.currentTimeMillis()

        if (!prefs.enabled) {
            skip(db, rowId, "Automatske poruke su isključene")
            return
        }
        // For example, "+381 11 123456" has 11 digits and passes; "12345" has only 5 digits and is
        // skipped.
        if (!rawNumber.any { it.isDigit() } || rawNumber.count { it.isDigit() } < 6) {
            skip(db, rowId, "Skriven ili nevažeći broj")
            return
        }
        // Starost: skip poziva preko tri sata je zaštita od zakasnelih poruka.
        if (now - callTime > MAX_AGE_MS) {
            skip(db, rowId, "Poziv je prestar (telefon/aplikacija nije radila)")
            return
        }
        if (!prefs.isWithinWorkHours(callTime)) {
            skip(db, rowId, "Van radnog vremena")
            return
        }
        if (!has(ctx, Manifest.permission.SEND_SMS)) {
            skip(db, rowId, "Nema dozvole za slanje SMS-a")
            return
        }
        if (prefs.skipContacts && isContact(ctx, rawNumber)) {
            skip(db, rowId, "Broj je u imeniku")
            return
        }
        val rateHours = prefs.rateLimitHours
        // With rateHours = 24, the cutoff is now − 86,400,000 ms. The lookup uses the raw number
        // as read from the call log.
        if (rateHours > 0 && db.wasMessagedSince(rawNumber, now - rateHours * 3_600_000L)) {
            skip(db, rowId, "Već poslata poruka u poslednjih $rateHours h")
            return
        }
        val text = prefs.missedCallText()
        if (text.isEmpty()) {
            skip(db, rowId, "Tekst poruke je prazan")
            return
        }
        // A placeholder still present after the text is built means no link was filled in, so
        // sending would expose the raw {link}.
        if (text.contains("{link}")) {
            skip(db, rowId, "Link za zakazivanje nije unet u Podešavanjima")
            return
        }
        // PENDING is set before dispatch; the sent broadcast later replaces it.
        db.setStatus(rowId, Status.PENDING, "Šalje se…", now)

        try {
            sendSms(ctx, rawNumber, text, KIND_CALL, rowId)
        } catch (e: Exception) {
            Log.e(TAG, "Slanje nije uspelo", e)
            db.setStatus(rowId, Status.FAILED, "Greška: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun skip(db: HistoryDb, rowId: Long, reason: String) {
        db.setStatus(rowId, Status.SKIPPED, reason)
    }

    /** Pošalji SMS; ishod (više delova = više rezultata) ide u broadcast koji ažurira bazu. */
    fun sendSms(ctx: Context, number: String, text: String, kind: String, rowId: Long) {
        val sm = smsManager(ctx)
        val parts = sm.divideMessage(text)
        val sentIntents = ArrayList<PendingIntent>()
        for (i in parts.indices) {
            val intent = Intent(ctx, SmsSentReceiver::class.java).apply {
                action = "rs.evnezo.SMS_SENT"
                data = Uri.parse("sms-$kind://$rowId/$i")
                putExtra(SmsSentReceiver.EXTRA_ROW_ID, rowId)
                putExtra(SmsSentReceiver.EXTRA_KIND, kind)
            }
            sentIntents.add(
                PendingIntent.getBroadcast(
                    ctx, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }
        // A single part uses the first and only sent intent; otherwise there is one intent per
        // part, in the same order as parts.
        if (parts.size == 1) {
            sm.sendTextMessage(number, null, text, sentIntents[0], null)
        } else {
            sm.sendMultipartTextMessage(number, null, parts, sentIntents, null)
        }
    }

    /**
     * The subscription is resolved first: the default SMS subscription, then the first active one
     * if READ_PHONE_STATE is granted. A SecurityException leaves it invalid, which falls back to
     * the plain manager.
     */
    private fun smsManager(ctx: Context): SmsManager {
        // Ako korisnik ima više SIM-ova, šalji sa podrazumevane SIM kartice.
        var subId = SubscriptionManager.getDefaultSmsSubscriptionId()
        // Nema podrazumevane SIM kartice: uzmi prvu aktivnu pretplatu.
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID &&
            has(ctx, Manifest.permission.READ_PHONE_STATE)
        ) {
            try {
                subId = ctx.getSystemService(SubscriptionManager::class.java)
                    ?.activeSubscriptionInfoList?.firstOrNull()?.subscriptionId
                    ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
            } catch (e: SecurityException) {
            }
        }
        // From API 31 the manager comes from the system service; older versions use the deprecated
        // static getter.
        val sm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        return if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                sm.createForSubscriptionId(subId)
            } else {
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(subId)
            }
        } else sm
    }

    /**
     * Without READ_CONTACTS, or on any lookup error, the result is false, so the number is treated
     * as unknown and messaging continues.
     */
    private fun isContact(ctx: Context, number: String): Boolean {
        if (!has(ctx, Manifest.permission.READ_CONTACTS)) return false
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        return try {
            ctx.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null
            )?.use { it.moveToFirst() } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * True only when the permission is currently granted; used before every protected query or
     * send.
     */
    fun has(ctx: Context, perm: String) =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
}
