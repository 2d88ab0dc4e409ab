/*
 * Lets the user pass the app to another salon: a QR code of Prefs.DOWNLOAD_URL made with zxing and
 * drawn as an image, the link as text, a button that opens the SMS app with the link, and the
 * install steps. The fixed texts come from ComposableSingletonsShareScreenKt.
 */
package rs.evnezo.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import rs.evnezo.Prefs

@Composable
fun ShareScreen(modifier: Modifier = Modifier, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val qr = remember { qrCode(Prefs.DOWNLOAD_URL) }
    Column(
        modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onBack, content = ComposableSingletonsShareScreenKt.backToSettingsLabel)
        Text("Podelite aplikaciju", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Koleginica skenira kod telefonom ili joj pošaljite link.", color = muted)
        Image(
            qr.asImageBitmap(), contentDescription = "QR kod za preuzimanje",
            modifier = Modifier.size(240.dp).align(Alignment.CenterHorizontally),
            filterQuality = FilterQuality.None,
        )
        Text(Prefs.DOWNLOAD_URL, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.CenterHorizontally))
        Button(
            onClick = { sendLink(ctx) }, modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsShareScreenKt.sendLinkLabel,
        )
        SectionCard(title = "Kako da instalira", content = ComposableSingletonsShareScreenKt.installSteps)
    }
}

/** QR kod teksta kao crno-bela slika, jedan piksel po modulu (sa belom ivicom). */
internal fun qrCode(text: String): Bitmap {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
    val px = IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) -0x1000000 else -1 }
    return Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
}

private fun sendLink(ctx: Context) {
    try {
        ctx.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                .putExtra("sms_body", "Aplikacija koja šalje SMS na propuštene pozive: ${Prefs.DOWNLOAD_URL}")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
        toast(ctx, "Nema aplikacije za poruke")
    }
}
