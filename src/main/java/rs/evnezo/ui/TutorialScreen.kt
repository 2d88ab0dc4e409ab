/*
 * Shows a paged walkthrough built from the slides list, with a header that has a skip action, a
 * horizontal pager showing one slide per page, a row of page dots, and a bottom button that either
 * advances or finishes. All three controls read the same pager state. The lastPage flag, derived
 * from that state, decides whether skip is visible, what the button says, and whether the button
 * scrolls or calls onDone. The caller's onDone is the only way out, and the screen holds no state
 * beyond the remembered pager.
 */
package rs.evnezo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Jedna strana vodiča: ikonica, naslov, tekst i napomena (nije obavezna). */
data class Slide(val icon: ImageVector, val title: String, val text: String, val note: String? = null)

/**
 * List order is page order. The page count, the dot row and the last-page check all come from this
 * list's size, so adding or removing an entry needs no other change. Each entry gives an icon, a
 * title, body text and an optional note.
 */
internal val slides = listOf(
    Slide(Icons.Filled.Call, "Nijedan propušten poziv više", "Kad radite i ne možete da se javite, telefon sam pošalje SMS onome ko je zvao, sa vašim linkom za zakazivanje.", "Radi i kad je aplikacija zatvorena."),
    Slide(Icons.Filled.CheckCircle, "Podesite jednom", "U Podešavanjima dajte dozvole i isključite optimizaciju baterije. Kad piše „Sve je spremno ✓”, gotovo je.", "Obaveštenje „Propušten poziv je aktivan” ne skidajte: ono drži aplikaciju budnom."),
    Slide(Icons.Filled.Send, "Vaša poruka i link", "Upišite link za zakazivanje i tekst poruke. Na mesto {link} aplikacija ubacuje vaš link, a ispod vidite tačno šta mušterija dobija.", "Pišite bez č ć š ž đ da poruka stane u 1 SMS."),
    Slide(Icons.Filled.DateRange, "Termini", "Upišite termin na kartici Termini, ili dodirnite propušten poziv i odmah zakažite za taj broj.", "Kad mušterija ne dođe, pritisnite „Otkaži”."),
    Slide(Icons.Filled.Star, "Google recenzije", "Posle usluge pritisnite „Završeno”: mušterija dobije SMS sa linkom za recenziju. Može i automatski, par sati posle termina.", "Ide svim mušterijama, istom broju najviše jednom u 90 dana."),
    Slide(Icons.Filled.Home, "Pratite rezultate", "Početna pokazuje koliko poziva ste propustili ovog meseca, koliko poruka je otišlo i koliko recenzija ste tražili.", "Uvek možete ponovo da otvorite ovaj vodič iz Podešavanja."),
)

/** Kratak vodič kroz aplikaciju, stranicu po stranicu. */
@Composable
fun TutorialScreen(onDone: () -> Unit) {
    // The page count is passed as a lambda that reads slides, so the pager and the dots always
    // agree on how many pages exist.
    val state = rememberPagerState(pageCount = { slides.size })
    val scope = rememberCoroutineScope()
    // This is recomputed whenever currentPage changes. With six slides lastIndex is 5, so only
    // index 5 counts as the last page.
    val lastPage = state.currentPage == slides.lastIndex

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Kratak vodič", color = muted, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Skip is hidden on the last page, where the main button already finishes. Both paths
            // end in the same onDone.
            if (!lastPage) {
                TextButton(onClick = onDone) { Text("Preskoči") }
            }
        }
        // weight(1f) gives the pager all the height left after the header, the dots and the
        // button, so those stay in place while pages are swiped.
        HorizontalPager(state = state, modifier = Modifier.weight(1f)) { page ->
            val slide = slides[page]
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null contentDescription makes screen readers skip the icon and rely on the
                // title and text below it.
                Icon(slide.icon, contentDescription = null, tint = brand, modifier = Modifier.size(96.dp))
                Spacer(Modifier.height(28.dp))
                Text(slide.title, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(18.dp))
                Text(slide.text, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
                // The note and its spacer are drawn only when note is non-null, so a slide without
                // a note leaves no extra gap.
                slide.note?.let { note ->
                    Spacer(Modifier.height(14.dp))
                    Text(note, style = MaterialTheme.typography.bodyMedium, color = green, textAlign = TextAlign.Center)
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            // There is one dot per slide. The dot for the current page is stretched to 22dp and
            // filled green, and the others are 8dp grey circles. On page index 2, the third dot is
            // the wide one.
            repeat(slides.size) { i ->
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .height(8.dp)
                        .width(if (i == state.currentPage) 22.dp else 8.dp)
                        .background(if (i == state.currentPage) green else Color(0xFFD5D2CB), CircleShape),
                )
            }
        }
        Button(
            onClick = {
                if (lastPage) onDone() else scope.launch { state.animateScrollToPage(state.currentPage + 1) }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            Text(if (lastPage) "Počnimo" else "Dalje")
        }
    }
}
