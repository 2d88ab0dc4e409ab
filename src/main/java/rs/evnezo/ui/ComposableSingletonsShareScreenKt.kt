/*
 * Stores fixed composable content for the share screen: two RowScope text labels, shaped like the
 * content slots of a button, and a ColumnScope block of numbered install steps. Each one is a
 * single val on an object, so the same lambda instance is handed out every time it is read.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object ComposableSingletonsShareScreenKt {

    internal val backToSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("← Nazad na podešavanja")
    }

    internal val sendLinkLabel: @Composable RowScope.() -> Unit = {
        Text("Pošalji link porukom")
    }

    /**
     * The five steps are one string joined by newlines, so they render as a single Text. The
     * numbering is typed into the string, not generated.
     */
    internal val installSteps: @Composable ColumnScope.() -> Unit = {
        Text("1. Skenira kod kamerom i otvori link.\n2. Pritisne „Preuzmi aplikaciju”.\n3. Otvori preuzeti fajl i dozvoli instalaciju iz tog izvora.\n4. Ako Play Protect upozori: Više detalja → Ipak instaliraj.\n5. Otvori aplikaciju i prati kratak vodič.",
            style = MaterialTheme.typography.bodyMedium)
    }
}
