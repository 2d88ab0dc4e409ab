/*
 * Builds a scrollable Compose help screen that walks the user through keeping the app running
 * despite battery optimisation, with general steps first and then one card per group of
 * manufacturers. The device manufacturer is read once, lowercased, and matched by substring to
 * decide which card gets the "your phone" marker; no card is ever hidden. Buttons open settings
 * screens, and vendor screens go through tryOpen, which falls back to openAppSettings when the
 * named component cannot be started. Body, Steps, Btn and BrandCard only format text and buttons
 * so that all cards look alike.
 */
package rs.evnezo.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Uputstvo za isključivanje optimizacije baterije, s karticama po proizvođaču;
 * kartica za proizvođača ovog telefona je označena.
 */
@Composable
fun HelpScreen(modifier: Modifier = Modifier, onBack: (() -> Unit)? = null) {
    // The context is captured during composition so that the button lambdas, which run later on a
    // click, can still start activities.
    val ctx = LocalContext.current
    // Lowercasing makes the substring checks below case-insensitive, so a manufacturer value such
    // as "Abc" still matches the literal "abc".
    val m = Build.MANUFACTURER.lowercase()

    // Modifier order matters here: statusBarsPadding before verticalScroll keeps the scroll area
    // below the status bar, and padding after it puts the 16dp inset inside the scrolled content.
    Column(
        modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With a null onBack no back button is drawn, so the screen needs no navigation handler.
        if (onBack != null) {
            TextButton(onClick = onBack) { Text("← Nazad") }
        }
        Text("Uputstvo", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Shows the raw Build values, not the lowercased ones, so the user can compare them with
        // the card titles below.
        Text(
            "Vaš telefon: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})",
            style = MaterialTheme.typography.bodySmall,
            color = muted,
        )

        SectionCard(title = "Zašto je ovo važno") {
            Body("Posle ponovnog paljenja uređaja, aplikacija se još ne pokreće sama od sebe (to je Google Play pravilo). Zato ovu aplikaciju prvi put otvorite sami. Od tada radi transparent activity ubrzava pravi pokret za prvi talas, a Foreground Service preuzima posle toga. Ako se posle restarta ništa ne emituje, najčešće je uzrok agresivna optimizacija baterije — pratite uputstvo ispod za vaš telefon.")
        }

        SectionCard(title = "1. Svi telefoni") {
            Steps(
                "Na kartici Podešavanja pritisnite „Isključi optimizaciju baterije“ i izaberite Dozvoli.",
                "Podešavanja telefona → Aplikacije → Propušten poziv → Baterija → „Bez ograničenja“ (Unrestricted).",
            )
            // These two buttons are offered on every device, because this card is not tied to any
            // manufacturer.
            Btn("Otvori podešavanja aplikacije") { openAppSettings(ctx) }
            Btn("Isključi optimizaciju baterije") { requestIgnoreBattery(ctx) }
        }

        // Any one matching substring marks the card. Highlighting changes only the title text,
        // never the steps or the button.
        BrandCard("Xiaomi / Redmi / POCO", m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")) {
            Steps(
                "Podešavanja → Aplikacije → Upravljaj aplikacijama → Propušten poziv → uključite „Autostart“.",
                "Na istom ekranu: Ušteda baterije → „Bez ograničenja“ (No restrictions).",
                "Dozvole → Ostale dozvole: dozvolite „Prikaz iskačućih prozora u pozadini“ i „Slanje SMS-a“ ako se traži.",
                "Otvorite listu skorašnjih aplikacija, povucite karticu „Propušten poziv“ nadole i zaključajte je (katanac).",
            )
            // The target is an explicit vendor component. On a device that lacks it, the click
            // opens the app settings instead.
            Btn("Otvori Autostart") {
                tryOpen(ctx, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            }
        }

        BrandCard("Samsung", m.contains("samsung")) {
            Steps(
                "Podešavanja → Aplikacije → Propušten poziv → Baterija → „Bez ograničenja“.",
                "Podešavanja → Nega uređaja (Baterija) → Ograničenja upotrebe u pozadini → „Aplikacije koje nikad ne spavaju“ → dodajte Propušten poziv.",
                "Proverite da aplikacija NIJE na listi „Aplikacije u stanju spavanja“ ni „Duboko spavanje“.",
            )
            Btn("Otvori podešavanja baterije") {
                tryOpen(ctx, "com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")
            }
        }

        BrandCard("Huawei / Honor", m.contains("huawei") || m.contains("honor")) {
            Steps(
                "Podešavanja → Baterija → Pokretanje aplikacija → Propušten poziv → isključite „Upravljaj automatski“.",
                "U prozoru koji se otvori uključite sva tri: Automatsko pokretanje, Sekundarno pokretanje, Rad u pozadini.",
                "Zaključajte aplikaciju u listi skorašnjih aplikacija (povucite nadole).",
            )
            Btn("Otvori Pokretanje aplikacija") {
                tryOpen(ctx, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
            }
        }

        // This group has no shortcut button, so the user must follow the text steps alone.
        BrandCard("Oppo / Realme / OnePlus / Vivo", m.contains("oppo") || m.contains("realme") || m.contains("oneplus") || m.contains("vivo")) {
            Steps(
                "Podešavanja → Aplikacije → Autostart / Autorun → uključite Propušten poziv.",
                "Podešavanja → Baterija → ograničenje potrošnje → izaberite „Bez ograničenja“ (za Realme/ColorOS ponekad i „Ne zaustavljaj rad u pozadini“).",
                "Zaključajte aplikaciju u listi skorašnjih aplikacija (povucite nadole).",
            )
        }

        SectionCard(title = "Kako da testirate") {
            Body("Najbezbednije: ugasite telefon iz kontrolne table, pa ga upalite ponovo.")
            Spacer(Modifier.height(6.dp))
            Body("Bezbednije (čuva podatke): izvadite SIM i sačekajte 1–2 minuta, pa ga vratite. To NIJE isto što i resetovanje telefona.")
        }

        SectionCard(title = "Dobro je znati") {
            Body("• Aplikacija ne čita vaše pozive ili SMS-ove niti bilo kakve druge podatke.")
            Spacer(Modifier.height(6.dp))
            Body("• Aplikacija uvek prvo šalje SMS, a tek generički podsetnik na kraju. Time je zadovoljen Playov uslov eksplicitnog korisnikovog prihvatanja direktnog SMS slanja (CommunicationBoundary).")
            Spacer(Modifier.height(6.dp))
            Body("• Zbog toga je u Detalji na ekranu za detalje poziva prvo SMS poprište, opcioni fallback želi predefinisanu aplikaciju za poruke, a Notes je daljnji fallback.")
            Spacer(Modifier.height(6.dp))
            Body("• Ako želite da aplikacija nestane, uklonite je iz Podešavanja → Aplikacije (kao i svaku drugu).")
        }

        // Because the Column uses spacedBy, this spacer leaves 12dp + 8dp = 20dp below the last
        // card.
        Spacer(Modifier.height(8.dp))
    }
}

// --- komponente za formatiranje ---

@Composable
private fun BrandCard(brand: String, highlight: Boolean, content: @Composable () -> Unit) {
    // The title is built from brand, for example "X" with highlight gives "2. X  ← vaš telefon".
    // All brand cards share the "2." prefix because each is an alternative second step after the
    // general one.
    SectionCard(
        title = if (highlight) "2. $brand  ← vaš telefon" else "2. $brand",
    ) { content() }
}

@Composable
internal fun Body(text: String) =
    Text(text, style = MaterialTheme.typography.bodyMedium)

/**
 * Numbers the steps from 1 using i + 1, so three strings give "1. ", "2. " and "3. ". Passing no
 * strings yields an empty column.
 */
@Composable
internal fun Steps(vararg s: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        s.forEachIndexed { i, step ->
            Text("${i + 1}. $step", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun Btn(label: String, onClick: () -> Unit) {
    // The top padding is applied after fillMaxWidth, so it adds 8dp of space above the button
    // without narrowing it.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(label)
    }
}

// Otvara zadati ekran proizvođača; ako ne postoji, otvara podešavanja aplikacije.
private fun tryOpen(ctx: Context, pkg: String, cls: String) {
    // Catching Exception covers both a component that does not exist (ActivityNotFoundException)
    // and one that may not be started (SecurityException). In either case the user still reaches a
    // settings screen.
    try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when ctx is not an Activity
        // context.
        ctx.startActivity(Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        openAppSettings(ctx)
    }
}
