/*
 * Holds three Composable lambdas as fields of one internal object, so the appointments screen
 * passes the same instances on every recomposition instead of building new ones. None of them read
 * parameters or state. Two take a LazyItemScope receiver and fill lazy-list items; the third takes
 * a RowScope receiver as button content.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas shared by AppointmentsScreen.kt:
 *  - `noAppointments` - the `item` content shown when there are no appointments
 *  - `previousDaysHeader` - the `item` content with the header for the previous 14 days
 *  - `addLabel` - the `Button` content for adding an appointment
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsAppointmentsScreenKt {
    internal val noAppointments: @Composable() (LazyItemScope.() -> Unit) = 
        @Composable
        {
            // The muted color and 24 dp of padding above and below are the only styling here; the
            // text keeps the default typography.
            Text(
                text = "Još nema termina. Dodajte termin ručno ili dodirnite propušten poziv na kartici Pozivi.",
                color = muted,
                modifier = Modifier.padding(vertical = 24.dp),
            )
        }

    internal val previousDaysHeader: @Composable() (LazyItemScope.() -> Unit) = 
        @Composable
        { DayHeader("Prethodnih 14 dana") }

    internal val addLabel: @Composable() (RowScope.() -> Unit) = 
        @Composable
        { Text("+ Dodaj termin") }
}
