/*
 * Keeps the two fixed parts of the missed-call list, the empty-state message and the header, as
 * Composable lambdas on an internal object, so the history screen reuses one instance of each.
 * Both take a LazyItemScope receiver. They draw only literal Serbian text with the theme
 * typography and the shared muted color.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas shared by HistoryScreen.kt:
 *  - `noCalls` - the `item` content shown when there are no missed calls
 *  - `callsHeader` - the header `item` content of the call list
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsHistoryScreenKt {
    internal val noCalls: @Composable() (LazyItemScope.() -> Unit) = 
        @Composable
        {
            // Uses the same 24 dp vertical padding and muted color as the empty appointments
            // message, so the two empty states match.
            Text(
                text = "Još nema propuštenih poziva. Kad neko pozove a " +
                    "vi se ne javite, poziv će se pojaviti ovde.",
                color = muted,
                modifier = Modifier.padding(vertical = 24.dp),
            )
        }

    internal val callsHeader: @Composable() (LazyItemScope.() -> Unit) = 
        @Composable
        {
            // Two Text calls are emitted with no Column around them, so how they are arranged
            // depends on whatever hosts this item content.
            Text(
                text = "Pozivi",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Dodirnite poziv da upišete termin za taj broj.",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
        }
}
