/*
 * Builds the app's settings screen in Compose. Each option is copied from `Prefs` into remembered
 * state, and every change writes to both, so the UI and the stored value stay in step. A counter
 * bumped on each resume and after permission requests is passed to the setup card. The card
 * re-checks permissions and battery optimization whenever the counter changes, which covers the
 * user returning from system screens. Helper functions open the time picker, the app's system
 * settings and the battery-optimization screens.
 */
package rs.evnezo.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import rs.evnezo.CallMonitorService
import rs.evnezo.MainActivity
import rs.evnezo.MissedCallProcessor
import rs.evnezo.Prefs

/**
 * Takes callbacks for the three help buttons and hands them straight to those buttons, so
 * navigation is left to the caller.
 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier, onHelp: () -> Unit = {}, onTutorial: () -> Unit = {}, onShare: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Remembered so one `Prefs` is built per composition instead of on every recomposition.
    val prefs = remember { Prefs(ctx) }
    // Bumped on resume and after permission requests so the setup card re-checks its state.
    var resume by remember { mutableIntStateOf(0) }
    // Returning from system settings or a permission dialog triggers `ON_RESUME`. The increment
    // changes the `remember` key in `SetupCard`, so its status lines are recomputed.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resume++ }

    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Podešavanja", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        // Setup status: permissions and battery optimization, with buttons for what is missing.
        SetupCard(ctx, resume) { resume++ }

        // Master switch
        var enabled by remember { mutableStateOf(prefs.enabled) }
        SectionCard {
            // Turning the switch on also starts `CallMonitorService`. Turning it off only stores
            // the flag.
            SwitchRow(
                title = "Automatske poruke",
                subtitle = if (enabled) "Uključeno: šaljem SMS na propuštene pozive"
                           else "Isključeno: pozivi se samo beleže",
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    prefs.enabled = it
                    if (it) CallMonitorService.start(ctx)
                },
            )
        }

        // Scheduling link
        var link by remember { mutableStateOf(prefs.bookingLink) }
        // The link state lives here rather than inside the booking card because the template card
        // below also reads it.
        BookingCard(link) { link = it; prefs.bookingLink = it }

        // Template
        var message by remember { mutableStateOf(prefs.message) }
        SectionCard(title = "Poruka za propušten poziv") {
            // The template field receives the trimmed link, so surrounding spaces in the stored
            // link never reach it.
            TemplateField(message, { message = it; prefs.message = it }, link.trim(), "link za zakazivanje")
            // The shortcut appears only while the template lacks the `{link}` placeholder and a
            // link exists. It trims trailing spaces, appends " {link}" and caps the whole text at
            // 160 characters. For example, "Zvaću vas " becomes "Zvaću vas {link}".
            if (!message.contains("{link}") && link.isNotBlank()) {
                TextButton(onClick = {
                    message = (message.trimEnd() + " {link}").take(Prefs.MAX_MESSAGE)
                    prefs.message = message
                }) { Text("Dodaj {link} u poruku") }
            }
        }

        // Rate limit
        var rate by remember { mutableIntStateOf(prefs.rateLimitHours) }
        SectionCard(title = "Ista osoba dobija najviše 1 poruku na") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is a value in hours and its chip label: 168 is 7 × 24, and 0 is the
                // "no limit" choice. A chip is selected only when its value equals the stored one,
                // so any other stored value highlights no chip.
                listOf(1 to "1 h", 12 to "12 h", 24 to "24 h", 48 to "48 h", 168 to "7 dana", 0 to "Bez ograničenja")
                    .forEach { (h, label) ->
                        FilterChip(
                            selected = rate == h,
                            onClick = { rate = h; prefs.rateLimitHours = h },
                            label = { Text(label) },
                        )
                    }
            }
        }

        // Skip contacts toggle
        var skipContacts by remember { mutableStateOf(prefs.skipContacts) }
        SectionCard {
            SwitchRow(
                title = "Ne šalji brojevima iz imenika",
                subtitle = "Prijatelji i porodica neće dobijati automatsku poruku",
                checked = skipContacts,
                onCheckedChange = { skipContacts = it; prefs.skipContacts = it },
            )
        }

        // Both cards read and write `Prefs` themselves and keep their own state.
        WorkHoursCard(ctx, prefs)
        ReviewsCard(prefs)

        // Help, tutorial and manual on one card.
        SectionCard(title = "Pomoć") {
            OutlinedButton(onClick = onHelp, modifier = Modifier.fillMaxWidth()) { Text("Kako to radi (uputstvo)") }
            OutlinedButton(onClick = onShare, modifier = Modifier.fillMaxWidth()) { Text("Uključi primere") }
            Button(onClick = onTutorial, modifier = Modifier.fillMaxWidth()) { Text("Prekreni tutorijal od početka") }
        }

        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Setup status card: one status line for the required permissions and one for battery
 * optimization, with buttons to fix whichever is missing.
 */
@Composable
private fun SetupCard(ctx: Context, resume: Int, onDone: () -> Unit) {
    // Keeps only the required permissions not yet granted. The list is recomputed only when
    // `resume` changes, not on every recomposition.
    val missing = remember(resume) {
        MainActivity.REQUIRED_PERMISSIONS.filter { !MissedCallProcessor.has(ctx, it) }
    }
    // Keyed on `resume` as well, so the answer is refreshed after the user comes back from the
    // battery screen.
    val batteryOk = remember(resume) {
        ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName)
    }
    // The callback ignores the grant results. Whatever the user chose, it bumps the counter to
    // re-check and starts the monitor service.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        onDone() // refresh the status lines
        CallMonitorService.start(ctx)
    }

    val allPermsOk = missing.isEmpty()
    // The card title depends on both checks. It reports everything ready only when no permission
    // is missing and battery optimization is ignored.
    SectionCard(title = if (allPermsOk && batteryOk) "Sve je spremno ✓" else "Podešavanje (obavezno)") {
        StatusLine("Dozvole (pozivi, SMS, imenik, obaveštenja)", allPermsOk)
        if (!allPermsOk) {
            Spacer(Modifier.height(6.dp))
            // Requests just the missing permissions, not the whole required list.
            Button(onClick = { launcher.launch(missing.toTypedArray()) }, modifier = Modifier.fillMaxWidth()) {
                Text("Dodeli dozvole")
            }
            Text(
                "Ako je dugme bez efekta ili su dozvole sive: Podešavanja telefona → Aplikacije → " +
                    "Propušten poziv → ⋮ (gore desno) → „Dozvoli ograničena podešavanja”, pa ručno " +
                    "uključite dozvole.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Offers a way to grant permissions by hand in the system app page when the in-app
            // request does nothing.
            OutlinedButton(onClick = { openAppSettings(ctx) }, modifier = Modifier.fillMaxWidth()) {
                Text("Otvori podešavanja aplikacije")
            }
        }
        Spacer(Modifier.height(8.dp))
        StatusLine("Optimizacija baterije isključena", batteryOk)
        if (!batteryOk) {
            Spacer(Modifier.height(6.dp))
            Button(onClick = { requestIgnoreBattery(ctx) }, modifier = Modifier.fillMaxWidth()) {
                Text("Isključi optimizaciju baterije")
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Xiaomi, Samsung, Huawei, Oppo: pogledajte i karticu „Uputstvo” – potrebna su dodatna podešavanja.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun StatusLine(text: String, ok: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (ok) "✓" else "✗",
            color = if (ok) green else red,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Edits the work-hours window. `from` and `to` are minutes since midnight, and `days` is a bitmask
 * where bit i matches `Prefs.DAY_LABELS[i]`.
 */
@Composable
private fun WorkHoursCard(ctx: android.content.Context, prefs: Prefs) {
    var enabled by remember { mutableStateOf(prefs.workHoursEnabled) }
    var days by remember { mutableIntStateOf(prefs.workDays) }
    var from by remember { mutableIntStateOf(prefs.workFrom) }
    var to by remember { mutableIntStateOf(prefs.workTo) }

    SectionCard {
        SwitchRow(
            title = "Šalji samo u radno vreme",
            subtitle = if (enabled) "Van izabranih dana i sati pozivi se samo beleže"
                       else "Šaljem uvek (0–24h, svaki dan)",
            checked = enabled,
            onCheckedChange = { enabled = it; prefs.workHoursEnabled = it },
        )
        // The day chips and time buttons are shown only while the restriction is on. The stored
        // days and times are kept when it is off.
        if (enabled) {
            Spacer(Modifier.height(10.dp))
            HorizontalDivider()
            Spacer(Modifier.height(10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Prefs.DAY_LABELS.forEachIndexed { i, name ->
                    val on = (days shr i) and 1 == 1
                    FilterChip(
                        selected = on,
                        onClick = { days = days xor (1 shl i); prefs.workDays = days },
                        label = { Text(name) },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Od", color = muted)
                OutlinedButton(onClick = {
                    pickTime(ctx, from) { from = it; prefs.workFrom = it }
                }) { Text(fmt(from)) }
                Text("do", color = muted)
                OutlinedButton(onClick = {
                    pickTime(ctx, to) { to = it; prefs.workTo = it }
                }) { Text(fmt(to)) }
            }
            // A start later than the end is treated as a window that wraps past midnight. For
            // example, 22:00 (1320) to 06:00 (360). Equal times get the warning that no messages
            // will be sent.
            if (from > to) {
                Text("Radno vreme prelazi ponoć.", color = muted, style = MaterialTheme.typography.bodySmall)
            } else if (from == to) {
                Text("Početak i kraj su isti – poruke se neće slati.", color = red, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the text column take the remaining width so the switch stays at the
        // right edge.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = muted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Formats minutes since midnight as HH:MM. For example, 545 gives 9 and 5, shown as "09:05".
 */
private fun fmt(m: Int): String = "%02d:%02d".format(m / 60, m % 60)

internal fun pickTime(ctx: android.content.Context, current: Int, onPick: (Int) -> Unit) {
    // Opens a 24-hour dialog preset to the current value and returns hours × 60 + minutes. For
    // example, 17:30 gives 1050.
    TimePickerDialog(ctx, { _, h, min -> onPick(h * 60 + min) }, current / 60, current % 60, true).show()
}

/**
 * Opens the system details page for this package. `FLAG_ACTIVITY_NEW_TASK` lets the call work from
 * a context that is not an activity.
 */
fun openAppSettings(ctx: android.content.Context) {
    ctx.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * Asks the system to exempt this app from battery optimization, falling back to the
 * plain battery-optimization settings list if the direct request can't be opened.
 */
fun requestIgnoreBattery(ctx: android.content.Context) {
    // If the direct exemption request cannot be started and throws, the catch opens the general
    // battery-optimization list, where the user can find the app themselves.
    try {
        ctx.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        ctx.startActivity(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
