/*
 * Shared helpers for the call screens: local-time date labels with Serbian day and month names,
 * toasts, opening links, a rounded label, and an SMS template editor. The date functions all start
 * from startOfDay, so labels compare whole local days and ignore the time of day. TemplateField
 * keeps no state of its own: the caller owns the text and gets every edit through onChange. It
 * rebuilds its preview and length hint through Links whenever the text or the link changes.
 */
package rs.evnezo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import rs.evnezo.Links
import rs.evnezo.Prefs

// Shared formatters
private val sr = Locale.forLanguageTag("sr-Latn-RS")
/**
 * Hours and minutes on a 24-hour clock, for example 9:05 in the evening shows as 21:05.
 */
private val hm = SimpleDateFormat("HH:mm", sr)
/**
 * Day and month without padding or year, for example 26 June shows as 26.6.
 */
private val dm = SimpleDateFormat("d.M.", sr)
fun fmtTime(t: Long): String = hm.format(Date(t))

/**
 * The time is cut to local midnight first and only then moved by whole days through Calendar.DATE.
 * This crosses month and year ends: 31 January plus one day gives 1 February at 00:00.
 */
fun startOfDay(t: Long, plusDays: Int = 0): Long {
    val c = Calendar.getInstance()
    c.timeInMillis = t
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    c.add(Calendar.DATE, plusDays)
    return c.timeInMillis
}

private val DAYS = listOf("nedelja", "ponedeljak", "utorak", "sreda", "četvrtak", "petak", "subota")
private val MONTHS_GEN = listOf(
    "januar", "februar", "mart", "april", "maj", "jun",
    "jul", "avgust", "septembar", "oktobar", "novembar", "decembar"
)

/** "Danas" / "Sutra" / "Juče" / "Četvrtak 26.6." */
fun dayLabel(t: Long): String {
    // Every date is compared as local midnight, so 23:59 and 00:01 on the same day get the same
    // label.
    val today = startOfDay(System.currentTimeMillis())
    val day = startOfDay(t)
    return when (day) {
        today -> "Danas"
        startOfDay(today, 1) -> "Sutra"
        startOfDay(today, -1) -> "Juče"
        else -> {
            val c = Calendar.getInstance()
            c.timeInMillis = t
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one puts it on
            // DAYS, whose first entry is Sunday's name.
            val name = DAYS[c.get(Calendar.DAY_OF_WEEK) - 1]
                .replaceFirstChar { it.uppercase() }
            "$name ${dm.format(Date(t))}"
        }
    }
}

/** "nedelja, 28. jun" */
fun longDate(t: Long): String {
    val c = Calendar.getInstance()
    c.timeInMillis = t
    // MONTH is zero-based, so it indexes MONTHS_GEN directly: June is 5.
    return "${DAYS[c.get(Calendar.DAY_OF_WEEK) - 1]}, ${c.get(Calendar.DAY_OF_MONTH)}. ${MONTHS_GEN[c.get(Calendar.MONTH)]}"
}

/**
 * Always uses the current month, not a passed timestamp.
 */
fun monthName(): String =
    MONTHS_GEN[Calendar.getInstance().get(Calendar.MONTH)]

fun toast(ctx: Context, text: String) {
    Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
}

/**
 * FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity. Any exception,
 * such as having no app for the link, shows a toast instead of crashing.
 */
fun openUrl(ctx: Context, url: String) {
    try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        toast(ctx, "Nije moguće otvoriti link")
    }
}

@Composable
fun Pill(text: String, fg: Color, bg: Color) {
    // RoundedCornerShape(50) is a percentage, so the ends are fully rounded.
    Box(
        modifier = Modifier
            .background(bg, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(text, color = fg, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium)
    }
}

/** SMS template editor + preview. Placeholder is literally "{link}". */
@Composable
fun TemplateField(value: String, onChange: (String) -> Unit,
                  link: String, linkName: String) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.take(Prefs.MAX_MESSAGE)) },
        modifier = Modifier.fillMaxWidth(),
        minLines = 3,
    )
    Spacer(Modifier.height(4.dp))
    Row(Modifier.fillMaxWidth()) {
        Text(
            "Na mesto {link} ubacujemo $linkName.",
            color = muted, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        Text("${value.length}/${Prefs.MAX_MESSAGE}",
            color = if (value.length >= Prefs.MAX_MESSAGE) red else muted,
            style = MaterialTheme.typography.bodySmall)
    }
    // The preview is recomputed only when the template or the link changes.
    val preview = remember(value, link) { Links.fill(value, link) }
    val hasLink = value.contains("{link}")
    Spacer(Modifier.height(10.dp))
    Column(
        Modifier.fillMaxWidth()
            .background(Color(0xFFF1EFEA), RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text("Mušterija dobija:", color = muted,
            style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(2.dp))
        Text(preview,
            style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(6.dp))
    // Exactly one hint shows. Red: the template has {link} but the link is blank. Amber: a link is
    // given but the template lacks {link}. Otherwise: the SMS length of the filled-in preview.
    if (hasLink && link.isBlank()) {
        Text("Unesite $linkName, inače se poruka neće slati.",
            color = red, style = MaterialTheme.typography.bodySmall)
    } else if (!hasLink && !link.isBlank()) {
        Text("Poruka nema {link}, pa link neće biti poslat.",
            color = amber, style = MaterialTheme.typography.bodySmall)
    } else {
        // SMS length info for the filled-in message; flag marks a warning
        val (info, warn) = remember(preview) { Links.smsInfo(preview) }
        Text(info,
            color = if (warn) amber else muted,
            style = MaterialTheme.typography.bodySmall)
    }
}
