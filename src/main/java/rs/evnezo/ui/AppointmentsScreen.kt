/*
 * Renders the appointments screen: one composable gets the database through HistoryDb, reloads two
 * lists on every emission of HistoryDb.changes, and lays them out in a single LazyColumn, with
 * DayHeader supplying section titles. Queries run on Dispatchers.IO, and the results are written
 * back to state afterwards, so the UI thread never waits on them. The add dialog is driven by a
 * boolean flag and closes through its onDone callback.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rs.evnezo.Appointment
import rs.evnezo.HistoryDb

/** List of upcoming appointments grouped by day plus the last two weeks of history,
 *  with a dialog to add new ones. Reloads whenever the DB reports a change. */
@Composable
fun AppointmentsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps the same HistoryDb handle across recompositions instead of calling get each
    // time.
    val db = remember { HistoryDb.get(context) }
    // The collected value is used only as the LaunchedEffect key; each new emission restarts the
    // load below.
    val changes by HistoryDb.changes.collectAsState()

    var upcoming by remember { mutableStateOf<List<Appointment>>(emptyList()) }
    var past by remember { mutableStateOf<List<Appointment>>(emptyList()) }
    var showDialog by remember { mutableStateOf(false) }

    // On a new changes value Compose cancels the running load and starts a fresh one, so an older
    // query cannot overwrite newer results.
    LaunchedEffect(changes) {
        // Both windows are anchored on the start of today, so the upcoming query begins there and
        // the history query ends there.
        val todayStart = startOfDay(System.currentTimeMillis())
        val (u, p) = withContext(Dispatchers.IO) {
            val up = db.appointmentsBetween(todayStart, startOfDay(todayStart, 60))
            // reversed flips the order in which appointmentsBetween returns past rows, so history
            // is listed in the opposite order to upcoming.
            val pa = db.appointmentsBetween(startOfDay(todayStart, -14), todayStart).reversed()
            up to pa
        }
        // State is assigned after withContext returns, on the effect's coroutine rather than
        // inside the IO block.
        upcoming = u
        past = p
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Termini", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f),
                )
                Button(onClick = { showDialog = true }) { Text("+ Dodaj") }
            }
            Text(
                "„Završeno” šalje mušteriji zahtev za Google recenziju.",
                style = MaterialTheme.typography.bodySmall, color = muted,
            )
        }
        // Both lists start empty, so this placeholder can also show briefly before the first load
        // completes.
        if (upcoming.isEmpty() && past.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                    Text("Nema termina. Dodaj prvi.", color = muted)
                }
            }
        }
        // upcoming grouped by day
        upcoming.groupBy { startOfDay(it.start) }.forEach { (day, list) ->
            item(key = "d$day") { DayHeader(dayLabel(day)) }
            // groupBy keeps the order of upcoming, so days appear in the order of their first
            // appointment, and cards are keyed by id so Compose keeps their state across reloads.
            items(list, key = { it.id }) { a -> AppointmentCard(a) }
        }
        if (past.isNotEmpty()) {
            item(key = "past") { DayHeader("Istorija") }
            // Past cards pass true as the second AppointmentCard argument, unlike upcoming ones.
            items(past, key = { it.id }) { a -> AppointmentCard(a, true) }
        }
    }

    // The dialog is composed outside the LazyColumn, so it is not part of the scrolled content.
    if (showDialog) AddAppointmentDialog(onDone = { showDialog = false })
}

@Composable
internal fun DayHeader(label: String) {
    // The extra top padding separates each group from the previous group's cards.
    Text(
        label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
    )
}
