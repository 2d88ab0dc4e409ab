/*
 * Holds two Composable lambdas for the home screen on one internal object, each built once and
 * reused: a lazy-list item for a day with no appointments, and RowScope content for a text button.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas shared by HomeScreen.kt:
 *  - `noAppointmentsToday` - the `item` content shown when there are no appointments today
 *  - `addLabel` - the `TextButton` content for adding an appointment
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsHomeScreenKt {
    internal val noAppointmentsToday: @Composable() (LazyItemScope.() -> Unit) = 
        @Composable
        {
            // Unlike the other empty-state messages, this one sets bodyMedium and adds no padding,
            // so any spacing around it must come from its caller.
            Text(
                text = "Danas nema upisanih termina. Upišite termin da " +
                    "bi mušterija posle dobila zahtev za recenziju.",
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )
        }

    internal val addLabel: @Composable() (RowScope.() -> Unit) = 
        @Composable
        { Text("+ Dodaj termin") }
}
