/*
 * The app's colours and Material theme, and SectionCard, the white titled card that the settings,
 * help and share screens are built from. Each state colour has a soft partner used as the
 * background behind it, so text in the strong colour stays readable on it.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val brand = Color(0xFF1B7A5A)
val green = Color(0xFF1B7A5A)
val greenSoft = Color(0xFFDCF0E6)
val red = Color(0xFFC0392B)
val redSoft = Color(0xFFFBE4E1)
val amber = Color(0xFF9A5B00)
val amberSoft = Color(0xFFFCEFD5)
val muted = Color(0xFF6E6A63)
val neutralSoft = Color(0xFFEDEAE4)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = brand,
            secondaryContainer = greenSoft,
            error = red,
            background = Color(0xFFF7F5F0),
            surface = Color(0xFFF7F5F0),
        ),
        content = content,
    )
}

/** Bela kartica sa opcionim naslovom; sadržaj se slaže u kolonu. */
@Composable
fun SectionCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(16.dp)) {
            if (title != null) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(10.dp))
            }
            content()
        }
    }
}
