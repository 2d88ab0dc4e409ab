/*
 * Stores composable content for the tutorial screen: a RowScope "skip" label and the page body of
 * a horizontal pager. The page lambda reads slides, green and greenSoft from elsewhere in the
 * package, so every page number the pager passes must be a valid index into slides. Each page
 * stacks an icon inside two circles, a position counter, the title, the body text and a tinted tip
 * box, all centred in a full-size column.
 */
package rs.evnezo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
internal object ComposableSingletonsTutorialScreenKt {

    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text("Preskoči")
    }

    /**
     * The pager calls this with a zero-based page index. If the pager reports more pages than
     * slides holds, slides.get fails, so the two counts have to stay in step.
     */
    internal val slidePage: @Composable PagerScope.(Int) -> Unit = { page ->
        val slide = slides.get(page)
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp)) {
            // The two circles are nested: the 150 dp soft circle leaves a 27 dp band on each side
            // of the 96 dp solid one, which holds the 48 dp white icon.
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(150.dp).background(greenSoft, CircleShape)) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.size(96.dp).background(green, CircleShape)) {
                    // A null contentDescription means accessibility services skip the icon; the
                    // title below carries the meaning.
                    Icon(slide.icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
                }
            }
            Spacer(Modifier.height(32.dp))
            // The counter is one-based: on the first of five slides, page is 0 and it shows 1/5.
            Text("${page + 1}/${slides.size}", color = green, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            Text(slide.title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            Text(slide.text,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // Background comes before padding in the modifier chain, so the 14 dp inset falls
            // inside the tinted rounded box. Swapping the two would put the spacing outside the
            // tint.
            Text(slide.note.orEmpty(), style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier
                .fillMaxWidth()
                .background(greenSoft, RoundedCornerShape(14.dp))
                .padding(14.dp),
                color = Color(0xFF0C3A2F))
        }
    }
}
