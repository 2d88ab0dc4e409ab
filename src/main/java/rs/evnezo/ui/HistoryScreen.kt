/*
 * Shows the list of recorded calls and the SMS status of each, reloading it from HistoryDb each
 * time HistoryDb.changes emits. HistoryScreen collects that flow as state, and a LaunchedEffect
 * keyed on it reads db.recent() on the IO dispatcher into local state. Each entry is drawn by
 * HistoryRow. Tapping a row sets addFor, which keeps AddAppointmentDialog open until the dialog's
 * callback clears it.
 */
package rs.evnezo.ui

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rs.evnezo.HistoryDb
import rs.evnezo.HistoryEntry
import rs.evnezo.MissedCallProcessor
import rs.evnezo.Prefs
import rs.evnezo.Status

/**
 * One formatter is shared by every row. It is used only from composition in HistoryRow, and it
 * prints the day, month and year followed by hours and minutes.
 */
private val timeFmt = SimpleDateFormat("dd.MM.yyyy.  HH:mm", Locale.forLanguageTag("sr-Latn-RS"))

@Composable
fun HistoryScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val db = remember { HistoryDb.get(context) }
    // The value itself is never read. It serves only as the LaunchedEffect key, so every emission
    // forces a fresh read of the list.
    val changes by HistoryDb.changes.collectAsState()
    var items by remember { mutableStateOf(emptyList<HistoryEntry>()) }
    var addFor by remember { mutableStateOf<String?>(null) }

    // This runs once on first composition and again whenever changes gets a new value. A restart
    // cancels a load that is still running, so the newest read is the one that lands in items.
    LaunchedEffect(changes) {
        items = withContext(Dispatchers.IO) { db.recent() }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The status bar is always the first item, so the placeholder text below appears under it
        // rather than in its place.
        item { ServiceStatusBar(modifier = Modifier.padding(bottom = 8.dp)) }
        if (items.isEmpty()) {
            item {
                Text("Još nema poziva. Kada neko nepoznat pozove, evidentiraće se ovde.",
                    color = muted, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(vertical = 16.dp))
            }
        }
        // Keying rows by id keeps each row tied to its entry when new calls are added, so ids must
        // be unique. Numbers with no digit in them are ignored, so the dialog opens only for a
        // number that contains digits.
        items(items, key = { it.id }) { h ->
            HistoryRow(h) { if (h.number.any { c -> c.isDigit() }) addFor = h.number }
        }
    }

    // The dialog stays on screen while addFor is non-null. Its dismiss callback resets addFor to
    // null, which removes it.
    addFor?.let { num ->
        AddAppointmentDialog(num) { addFor = null }
    }
}

/**
 * Jedan red: da li se na propuštene pozive sada odgovara (poruke uključene i dozvole za dnevnik
 * poziva i SMS date), a ako ne, šta nedostaje. Proverava se ponovo pri svakom povratku na ekran.
 */
@Composable
fun ServiceStatusBar(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    var resumeTick by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick++ }
    val missing = remember(resumeTick) {
        listOfNotNull(
            "poruke su isključene".takeIf { !Prefs(ctx).enabled },
            "dozvola za dnevnik poziva".takeIf { !MissedCallProcessor.has(ctx, Manifest.permission.READ_CALL_LOG) },
            "dozvola za SMS".takeIf { !MissedCallProcessor.has(ctx, Manifest.permission.SEND_SMS) },
        )
    }
    Row(modifier.fillMaxWidth()) {
        if (missing.isEmpty()) Pill("Aktivno: propušteni pozivi dobijaju SMS", green, greenSoft)
        else Pill("Neaktivno: ${missing.joinToString(", ")}", red, redSoft)
    }
}

@Composable
private fun HistoryRow(h: HistoryEntry, onClick: () -> Unit) {
    // The when covers every Status value. Adding a new status therefore needs a branch here before
    // the file will compile.
    val (label, color, soft) = when (h.status) {
        Status.SENT -> Triple("SMS poslat", green, greenSoft)
        Status.PENDING -> Triple("Šalje se…", amber, amberSoft)
        Status.FAILED -> Triple("Greška", red, redSoft)
        Status.SKIPPED -> Triple("Nije poslato", muted, neutralSoft)
    }
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(h.number, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text(timeFmt.format(Date(h.callTime)), color = muted, style = MaterialTheme.typography.bodySmall)
                val note = h.note
                // The note is hidden while a send is pending and whenever it is blank. For a
                // failure it is shown in red.
                if (!note.isNullOrBlank() && h.status != Status.PENDING) {
                    Text(note, color = if (h.status == Status.FAILED) red else muted,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
            // RoundedCornerShape(50) rounds each corner by 50 percent, so the badge is drawn as a
            // pill.
            Box(modifier = Modifier.background(soft, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp)) {
                Text(label, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
