/*
 * Builds two settings cards, one for the booking link and one for review requests. BookingCard is
 * stateless: it shows the link it is given and reports every edit through onLink, so the caller
 * owns and stores the value. ReviewsCard seeds local Compose state from Prefs once. On every
 * change it writes the new value both to that state and back to Prefs, so the screen redraws and
 * the setting is stored in the same step. The typed review link passes through Links.reviewUrl,
 * and that result drives the preview line, the check button and the template sample.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import rs.evnezo.Links
import rs.evnezo.Prefs

/**
 * The caller must feed the value it gets from onLink back in as link; otherwise typing has no
 * visible effect, because the field only ever shows what it is given.
 */
@Composable
fun BookingCard(
    link: String,
    onLink: (String) -> Unit,
) {
    SectionCard(title = "Zakazivanje") {
        // The field is single-line with a URI keyboard, so a pasted link stays on one row and the
        // keyboard offers URL characters.
        OutlinedTextField(
            value = link,
            onValueChange = onLink,
            label = { Text("Link za zakazivanje termina") },
            placeholder = { Text("https://...") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        Text(
            "Nalepite postojeći link (SrediMe, Bukiraj, vaš sajt, Instagram). Ubacuje se u poruku za propušten poziv.",
            style = MaterialTheme.typography.bodySmall,
            color = muted,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))
        // The Column takes weight 1f, so its text wraps in the leftover width while the Switch
        // keeps its natural size at the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text("Moja stranica za zakazivanje", fontWeight = FontWeight.SemiBold,
                    color = muted, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Uskoro: vaša stranica gde mušterija sama bira uslugu i slobodan termin, a vi potvrđujete u aplikaciji.",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
            }
            Switch(checked = false, onCheckedChange = null, enabled = false)
        }
    }
}

/**
 * Prefs is read only on first composition, because these remember blocks have no keys. A change
 * made to prefs elsewhere does not reach these fields until the card leaves composition and is
 * composed again.
 */
@Composable
fun ReviewsCard(prefs: Prefs) {
    val ctx = LocalContext.current
    var linkInput by remember { mutableStateOf(prefs.reviewLinkInput) }
    var message by remember { mutableStateOf(prefs.reviewMessage) }
    var auto by remember { mutableStateOf(prefs.reviewAutoEnabled) }
    var autoHours by remember { mutableIntStateOf(prefs.reviewAutoHours) }
    var showGuide by remember { mutableStateOf(false) }
    // Keyed on linkInput, so Links.reviewUrl runs again only when the typed text changes, not on
    // unrelated recompositions such as toggling showGuide.
    val resolved = remember(linkInput) { Links.reviewUrl(linkInput) }

    SectionCard(title = "Recenzije posle usluge") {
        OutlinedTextField(
            value = linkInput,
            onValueChange = { linkInput = it; prefs.reviewLinkInput = it },
            label = { Text("Vaš link za recenzije (Google)") },
            placeholder = { Text("g.page/r/... ili Place ID") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        // The preview line appears only when resolution changed something. If reviewUrl returns
        // the input unchanged apart from surrounding spaces, resolved equals linkInput.trim() and
        // the line stays hidden. A blank result also hides it.
        if (resolved.isNotBlank() && resolved != linkInput.trim()) {
            Text(
                "Šaljemo: $resolved",
                style = MaterialTheme.typography.bodySmall,
                color = green,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(onClick = { showGuide = !showGuide }) {
                Text(if (showGuide) "Sakrij uputstvo" else "Kako da nađem link?")
            }
            // The check button exists only for a non-blank resolved URL, so openUrl is never
            // called with an empty address from this row.
            if (resolved.isNotBlank()) {
                TextButton(onClick = { openUrl(ctx, resolved) }) {
                    Icon(Icons.Filled.OpenInNew, null, Modifier.size(16.dp))
                    Text("Proveri")
                }
            }
        }
        // showGuide lives only in remember and is never written to prefs, so the guide starts
        // hidden every time the card is composed anew.
        if (showGuide) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Najlakše (kratak link):", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium)
                Text(
                    "1. Otvorite Google Business Profile i prijavite se nalogom vlasnika salona.\n" +
                        "2. Izaberite „Zatražite recenzije” (Ask for reviews).\n" +
                        "3. Kopirajte link (počinje sa g.page/r/) i nalepite ga gore.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(onClick = { openUrl(ctx, "https://business.google.com/") }) {
                    Icon(Icons.Filled.OpenInNew, null, Modifier.size(16.dp))
                    Text("Otvori Google Business")
                }
                Spacer(Modifier.height(4.dp))
                Text("Ili preko Place ID:", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium)
                Text(
                    "1. Otvorite Googleov „Place ID Finder”.\n" +
                        "2. Ukucajte naziv i grad salona i izaberite ga na mapi.\n" +
                        "3. Kopirajte Place ID (obično počinje sa ChIJ) i nalepite ga gore. Link pravimo sami.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(
                    onClick = {
                        openUrl(
                            ctx,
                            "https://developers.google.com/maps/documentation/places/web-service/place-id",
                        )
                    },
                ) {
                    Icon(Icons.Filled.OpenInNew, null, Modifier.size(16.dp))
                    Text("Otvori Place ID Finder")
                }
                Text(
                    "Kratak g.page link je bolji: dugačak link često pretvori poruku u 2 SMS-a.",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))

        Text("Tekst zahteva", fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        // Each edit updates both local state and prefs.reviewMessage. TemplateField receives as
        // its sample the same resolved link that the preview line above shows.
        TemplateField(
            message, { message = it; prefs.reviewMessage = it },
            link = resolved, linkName = "link za recenziju",
        )

        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text("Automatski posle termina", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium)
                // The subtitle follows auto, so it changes the moment the Switch below is flipped.
                Text(
                    if (auto) "Šaljem sam, i ako ne pritisnete „Završeno”" else
                        "Šalje se samo kad pritisnete „Završeno”",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
            }
            // Toggling persists to prefs.reviewAutoEnabled at once, and recomposition swaps the
            // subtitle above and shows or hides the hour chips below.
            Switch(checked = auto, onCheckedChange = { auto = it; prefs.reviewAutoEnabled = it })
        }
        // The hour picker is composed only while auto is on. Turning auto off leaves autoHours and
        // prefs.reviewAutoHours untouched, so the earlier choice is still selected when auto is
        // turned back on.
        if (auto) {
            Spacer(Modifier.height(8.dp))
            Text("Koliko posle kraja termina:", color = muted,
                style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The choices are fixed at 1, 2, 3, 6 and 24 hours. A chip is selected only when
                // autoHours equals its value. So a stored value outside the list, say 4, leaves
                // every chip unselected until one is tapped, which overwrites the stored value.
                listOf(1, 2, 3, 6, 24).forEach { h ->
                    FilterChip(
                        selected = autoHours == h,
                        onClick = { autoHours = h; prefs.reviewAutoHours = h },
                        label = { Text("$h h") },
                    )
                }
            }
            Text(
                "Noću (21–9 h) ne šaljemo; poruka ide ujutru.",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
        }

        // This footer is composed regardless of auto, so it is shown under both the manual and the
        // automatic sending modes.
        Spacer(Modifier.height(10.dp))
        Text(
            "Zahtev ide svim mušterijama. Google ne dozvoljava da se recenzija traži samo od zadovoljnih ili uz nagradu. Isti broj dobija zahtev najviše jednom u 90 dana.",
            style = MaterialTheme.typography.bodySmall,
            color = muted,
        )
    }
}
