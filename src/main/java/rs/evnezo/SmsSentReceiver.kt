/*
 * Handles the broadcast that reports whether an outgoing SMS was sent and records the outcome on
 * the matching history row. The row id extra picks the row. The kind extra picks which status
 * changes: review outcomes go to the review status, anything else to the missed-call status.
 */
package rs.evnezo

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager

/**
 * Prima potvrdu o ishodu slanja SMS-a i upisuje status u istoriju.
 */
class SmsSentReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_ROW_ID = "row_id"

        // Razlikuje potvrde za poruke o propuštenom pozivu ("call") i za recenzije ("review").
        const val EXTRA_KIND = "kind"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val rowId = intent.getLongExtra(EXTRA_ROW_ID, -1L)
        // Without a row id extra the default -1 is read, and nothing is recorded.
        if (rowId < 0) return
        val db = HistoryDb.get(context)

        val ok = resultCode == Activity.RESULT_OK
        // A missing kind is treated as "call".
        when (intent.getStringExtra(EXTRA_KIND) ?: MissedCallProcessor.KIND_CALL) {
            MissedCallProcessor.KIND_REVIEW -> if (ok) {
                // Success only goes through the if-pending update. A failure overwrites the review
                // status with the decoded error text whatever its current state.
                db.markReviewSentIfPending(rowId)
            } else db.setReview(rowId, ReviewStatus.FAILED, errorText(resultCode))

            else -> if (ok) {
                // Status se menja samo ako je red još na čekanju.
                db.markSentIfPending(rowId)
            } else db.setStatus(rowId, Status.FAILED, errorText(resultCode))
        }
    }

    /**
     * Codes not listed fall back to a message that carries the raw number.
     */
    private fun errorText(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Opšta greška mreže (proverite kredit / SIM)"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "Mreža isključena (avionski režim?)"
        SmsManager.RESULT_ERROR_NULL_PDU -> "Neispravna poruka"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "Nema signala"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "Prekoračen limit slanja SMS-a"
        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED,
        SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED ->
            "Slanje na kratke brojeve nije dozvoljeno"
        else -> "Greška pri slanju (kod $code)"
    }
}
