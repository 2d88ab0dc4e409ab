/*
 * Builds the home dashboard: a header with the date and active state, warning notices that lead to
 * settings, a card of this month's counts, today's appointments and a dialog for adding one.
 * HomeScreen loads the month stats and today's appointments from HistoryDb on the IO dispatcher.
 * It reloads them whenever HistoryDb.changes emits or the screen resumes. Permission, battery and
 * preference checks are recomputed only when resumeTick changes, so edits made in settings show
 * after returning. Notice, MonthCard and Stat hold no state and only draw what HomeScreen passes
 * them.
 */
package rs.evnezo.ui

import android.os.PowerManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rs.evnezo.Appointment
import rs.evnezo.ApptStatus
import rs.evnezo.HistoryDb
import rs.evnezo.MainActivity
import rs.evnezo.MissedCallProcessor
import rs.evnezo.MonthStats
import rs.evnezo.Prefs

@Composable
fun HomeScreen(modifier: Modifier = Modifier, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one HistoryDb handle and one Prefs object across recompositions instead of
    // fetching them on every redraw.
    val db = remember { HistoryDb.get(context) }
    val prefs = remember { Prefs(context) }
    // The collected value is used only as a key for the load effect below, so every new emission
    // starts a fresh load.
    val changeTick by HistoryDb.changes.collectAsState()
    // All-zero stats are shown until the first load finishes.
    var stats by remember { mutableStateOf(MonthStats(0, 0, 0, 0)) }
    var today by remember { mutableStateOf<List<Appointment>>(emptyList()) }
    // Bumped on every resume so data and settings checks are re-read.
    var resumeTick by remember { mutableIntStateOf(0) }
    var showAdd by remember { mutableStateOf(false) }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumeTick++ }
    // Keyed on both ticks, so a change to either key cancels a load still running and starts a new
    // one, and an older load cannot overwrite newer results.
    LaunchedEffect(changeTick, resumeTick) {
        // The time is read once, so both day bounds passed to appointmentsBetween come from the
        // same instant.
        val now = System.currentTimeMillis()
        val (monthStats, list) = withContext(Dispatchers.IO) {
            db.monthStats() to db.appointmentsBetween(startOfDay(now), startOfDay(now, 1))
        }
        stats = monthStats
        // Cancelled appointments are dropped after loading, so EmptyToday also shows when every
        // appointment today is cancelled.
        today = list.filter { it.status != ApptStatus.CANCELLED }
    }

    // True only if every permission in REQUIRED_PERMISSIONS is granted and the app is exempt from
    // battery optimization; one missing item makes it false.
    val permissionsOk = remember(resumeTick) {
        MainActivity.REQUIRED_PERMISSIONS.all { MissedCallProcessor.has(context, it) } &&
            context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)
    }
    val enabled = remember(resumeTick) { prefs.enabled }
    val reviewMissing = remember(resumeTick) { prefs.reviewLink.isBlank() }
    // Flags the message only when its template contains the {link} placeholder and no booking link
    // is set; a template without the placeholder never triggers this.
    val linkNeeded = remember(resumeTick) { prefs.message.contains("{link}") && prefs.bookingLink.isBlank() }

    LazyColumn(
        modifier = modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Text("Propušten poziv", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // " · aktivno" is appended under exactly the condition that hides the red notice
            // below, so exactly one of the two is shown.
            Text(
                "${longDate(System.currentTimeMillis()).replaceFirstChar { it.uppercase() }}${if (permissionsOk && enabled) " · aktivno" else ""}",
                color = muted, style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (!permissionsOk || !enabled) {
            item {
                // When both problems hold, the missing-setup text wins over the disabled text.
                Notice(
                    if (!permissionsOk) "Podešavanje nije završeno: poruke se možda ne šalju." else "Automatske poruke su isključene.",
                    "Otvori podešavanja", onOpenSettings, red, redSoft,
                )
            }
        }
        if (linkNeeded) {
            item {
                Notice(
                    "Poruka za propušten poziv sadrži {link}, a link za zakazivanje nije unet. Dok ga ne unesete, poruke se ne šalju.",
                    "Unesi link", onOpenSettings, red, redSoft,
                )
            }
        }

        item { MonthCard(stats) }

        item {
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Danas", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = { showAdd = true }) { Text("＋ Zakaži") }
            }
        }
        // The empty placeholder and the list rows never appear together, since the list is empty
        // whenever the placeholder shows.
        if (today.isEmpty()) item { EmptyToday() }
        // Rows are keyed by appointment id so they keep their identity across reloads; LazyColumn
        // requires these keys to be unique.
        items(today, key = { it.id }) { AppointmentCard(it) }

        if (reviewMissing) {
            item {
                Spacer(Modifier.height(4.dp))
                Notice(
                    "Unesite Google link za recenziju da bi dugme „Završeno“ slalo zahtev mušteriji.",
                    "Podesi recenzije", onOpenSettings, amber, amberSoft,
                )
            }
        }
    }

    // The dialog sits outside the list, and dismissing it resets showAdd so it closes.
    if (showAdd) AddAppointmentDialog(onDone = { showAdd = false })
}

/** Prazno stanje za danas; tekst je u ComposableSingletonsHomeScreenKt. */
@Composable
private fun LazyItemScope.EmptyToday() = ComposableSingletonsHomeScreenKt.noAppointmentsToday(this)

@Composable
private fun Notice(text: String, button: String, onOpen: () -> Unit, textColor: Color, containerColor: Color) {
    Card(
        Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(text, color = textColor, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            Button(onClick = onOpen) { Text(button) }
        }
    }
}

@Composable
private fun MonthCard(stats: MonthStats) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = green, contentColor = Color.White),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Ovog meseca (${monthName()})", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelLarge)
            Row {
                Stat(stats.missed.toString(), "propuštenih poziva", Modifier.weight(1f))
                Stat(stats.sent.toString(), "poslatih poruka", Modifier.weight(1f))
            }
            Row {
                // A zero viaLink shows a dash plus the sub-label, while a positive count shows the
                // number without it; for example, viaLink 3 shows "3" and no sub-label.
                Stat(
                    if (stats.viaLink > 0) stats.viaLink.toString() else "—",
                    "zakazano preko linka", Modifier.weight(1f), "uz Moju stranicu".takeIf { stats.viaLink == 0 },
                )
                Stat(stats.reviews.toString(), "zahteva za recenziju", Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun Stat(value: String, label: String, modifier: Modifier, sub: String? = null) {
    Column(modifier) {
        Text(value, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Text(label, style = MaterialTheme.typography.bodyMedium)
        sub?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.7f)) }
    }
}
