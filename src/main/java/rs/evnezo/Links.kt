/*
 * Builds SMS text and review links and previews SMS cost. fill puts a trimmed link into the {link}
 * placeholder. reviewUrl turns user input into a URL, using looksLikePlaceId to tell a bare Place
 * ID from an address. smsInfo returns a preview message and a flag that is true when the text is
 * blank or needs more than one SMS.
 */
package rs.evnezo

import android.telephony.SmsMessage

/** Pomoćne funkcije za šablone pozivajuće poruke i link za ostavljanje recenzije. */
object Links {

    private const val WRITE_REVIEW = "https://search.google.com/local/writereview?placeid="

    /** Zamenjuje "{link}" u šablonu unetim linkom za zakazivanje. */
    fun fill(template: String, link: String): String {
        val l = link.trim()
        // A blank link leaves the placeholder in the text untouched, so a caller can still detect
        // {link} afterwards.
        val result = if (l.isNotBlank()) template.replace("{link}", l) else template
        return result.trim()
    }

    /**
     * Pretvara Place ID u WriteReview URL. Unos sa http:// ili https:// se
     * propušta nepromenjeno, a ostalom unosu se dodaje https://.
     */
    fun reviewUrl(input: String): String {
        val s = input.trim()
        if (s.isEmpty()) return ""
        if (s.startsWith("http://") || s.startsWith("https://")) return s
        if (looksLikePlaceId(s)) return WRITE_REVIEW + s
        return "https://$s"
    }

    fun looksLikePlaceId(s: String): Boolean {
        if (s.length < 20 || s.length > 300) return false
        if (s.contains('.') || s.contains('/')) return false
        return s.all { it.isLetterOrDigit() || it == '_' || it == '-' }
    }

    /** Za preview SMS-a: procena kodiranja i broja SMS segmenata. */
    fun smsInfo(text: String): Pair<String, Boolean> {
        if (text.isBlank()) return "Poruka je prazna" to true
        // With useSevenBitOnly false, calculateLength picks 16-bit encoding for letters outside
        // the GSM alphabet. In the returned array, index 0 is the segment count and index 3 is the
        // encoding code.
        val r = SmsMessage.calculateLength(text, false)
        val segments = r[0]
        val is16bit = r[3] == SmsMessage.ENCODING_16BIT
        return when {
            is16bit && segments > 1 ->
                "Slova č ć š ž đ smanjuju SMS na 70 znakova: ide kao $segments SMS-a. Pišite bez kvačica za 1 SMS." to true
            is16bit -> "1 SMS (sa kvačicama staje max 70 znakova)" to false
            segments > 1 -> "Ide kao $segments SMS-a" to true
            else -> "1 SMS" to false
        }
    }
}
