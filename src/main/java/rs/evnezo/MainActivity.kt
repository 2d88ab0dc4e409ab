/*
 * Hosts the app's single Compose screen tree and restarts background work each time the activity
 * resumes. onCreate keeps three saved values: a tab index, a sub-page selector and a tutorial flag
 * seeded from Prefs. The bottom bar, the back handler and the screen callbacks all edit these
 * values, and a when block picks the screen from them. onResume starts CallMonitorService only
 * when Prefs reports enabled, schedules Watchdog, then runs the missed-call and review work on a
 * background thread. REQUIRED_PERMISSIONS is only declared here; nothing in this file requests it.
 */
package rs.evnezo

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import kotlin.concurrent.thread
import rs.evnezo.ui.AppointmentsScreen
import rs.evnezo.ui.AppTheme
import rs.evnezo.ui.HelpScreen
import rs.evnezo.ui.HistoryScreen
import rs.evnezo.ui.HomeScreen
import rs.evnezo.ui.SettingsScreen
import rs.evnezo.ui.ShareScreen
import rs.evnezo.ui.TutorialScreen

/**
 * Jedna Activity (Compose). Pri svakom otvaranju pokreće servis, zakazuje watchdog
 * i obrađuje propuštene pozive i dospele recenzije.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * POST_NOTIFICATIONS is a runtime permission only from API 33, so the array has four
         * entries on older devices and five on API 33 and above.
         */
        val REQUIRED_PERMISSIONS: Array<String> = buildList {
            add(Manifest.permission.READ_CALL_LOG)
            add(Manifest.permission.READ_PHONE_STATE)
            add(Manifest.permission.SEND_SMS)
            add(Manifest.permission.READ_CONTACTS)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppTheme {
                val prefs = remember { Prefs(this@MainActivity) }
                // Tab indices follow the bottom-bar list: 0 is Početna, 1 is Termini, 2 is Pozivi
                // and 3 is Podešavanja; any other value falls through to Settings.
                var tab = rememberSaveable { mutableIntStateOf(0) }
                // subPage: 0=nijedna sub-strana, 1=pomoć, 2=deljenje
                var subPage = rememberSaveable { mutableIntStateOf(0) }
                // Because the flag is saveable, a tutorial left open survives rotation, and it
                // starts open only while tutorialSeen is false.
                var showTutorial = rememberSaveable { mutableStateOf(!prefs.tutorialSeen) }

                // Tutorijal: zatvaranje ga označava kao viđen; prvi put vodi na Podešavanja
                if (showTutorial.value) {
                    // Dismissing with Back marks the tutorial as seen but, unlike finishing it,
                    // never switches tabs.
                    BackHandler { showTutorial.value = false; prefs.tutorialSeen = true }
                    // wasSeen is read before tutorialSeen is set, so only the very first
                    // completion jumps to tab 3; a replay started from Settings leaves the tab
                    // unchanged.
                    TutorialScreen { val wasSeen = prefs.tutorialSeen
                                     showTutorial.value = false; prefs.tutorialSeen = true
                                     if (!wasSeen) tab.intValue = 3 }
                } else {
                    // Sistemsko Back: sub-strana (Pomoć/Deljenje) → nazad na karticu;
                    // ne-početna kartica → vrati se na Početnu; sa početne → izlaz (default).
                    BackHandler(enabled = subPage.intValue != 0 || tab.intValue != 0) {
                        // The sub-page is cleared before the tab, so Help opened from Settings
                        // takes two presses to reach Home. At Home with no sub-page the handler is
                        // disabled and Back falls to the system.
                        if (subPage.intValue != 0) subPage.intValue = 0
                        else tab.intValue = 0
                    }
                    Scaffold(bottomBar = {
                        NavigationBar {
                            // An item shows as selected only while no sub-page is open, and
                            // tapping any item, even the current one, closes the sub-page.
                            listOf(Triple("Početna", Icons.Filled.Home, 0),
                                   Triple("Termini", Icons.Filled.DateRange, 1),
                                   Triple("Pozivi", Icons.Filled.Call, 2),
                                   Triple("Podešavanja", Icons.Filled.Settings, 3)
                            ).forEach { (label, icon, idx) ->
                                NavigationBarItem(
                                    selected = tab.intValue == idx && subPage.intValue == 0,
                                    onClick = { tab.intValue = idx; subPage.intValue = 0 },
                                    icon = { Icon(icon, contentDescription = null) },
                                    label = { Text(label) })
                            }
                        }
                    }) { pad ->
                        val mod = Modifier.padding(pad)
                        // The sub-page is checked first, so Help or Share replaces whichever tab
                        // is selected while the bottom bar stays visible.
                        when {
                            subPage.intValue == 1 -> HelpScreen(mod) { subPage.intValue = 0 }
                            subPage.intValue == 2 -> ShareScreen(mod) { subPage.intValue = 0 }
                            else -> when (tab.intValue) {
                                0 -> HomeScreen(mod) { tab.intValue = 3 }
                                1 -> AppointmentsScreen(mod)
                                2 -> HistoryScreen(mod)
                                else -> SettingsScreen(mod,
                                    onHelp = { subPage.intValue = 1 },
                                    onTutorial = { showTutorial.value = true },
                                    onShare = { subPage.intValue = 2 })
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 1) Servis odmah ponovo; 2) watchdog; 3) obradi propuštene pozive + pošalji dospele recenzije.
        if (Prefs(this).enabled) CallMonitorService.start(this)
        Watchdog.schedule(this)
        // Each resume starts a new thread, and the review sending always runs after the
        // missed-call processing finishes, never alongside it.
        thread {
            MissedCallProcessor.process(this)
            ReviewSender.processDue(this)
        }
    }
}
