/*
 * Stores fixed Serbian help content as five Composable lambdas on one internal object; each is
 * created once and reused whenever the help screen draws. Four carry a ColumnScope or RowScope
 * receiver and fit only where that scope is supplied. One has no receiver. All text is literal, so
 * it changes only when these strings are edited.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas shared by HelpScreen.kt:
 *  - `backgroundText` - the `SectionCard` content about apps being stopped
 *  in the background
 *  - `backgroundSteps` - the steps for allowing background work
 *  - `backToSettingsLabel` - the `TextButton` content for going back to settings
 *  - `testSteps` - the `SectionCard` content with the test steps
 *  - `smsNotes` - the `SectionCard` content with notes about SMS
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsHelpScreenKt {
    internal val backgroundText: @Composable() (ColumnScope.() -> Unit) = 
        @Composable
        {
            // The string pieces are joined with nothing between them, so each space at a piece
            // boundary, such as the one before "aplikacija", has to stay or words run together.
            Body(
                "Mnogi telefoni gase aplikacije u pozadini da bi " +
                    "štedeli bateriju. Ako se to desi, poruke se neće slati. " +
                    "Stalna notifikacija „Propušten poziv je aktivan” znači da" +
                    " aplikacija radi – nemojte je skidati.",
            )
        }

    /**
     * This is the only lambda here without a receiver, so it matches a slot typed () -> Unit
     * rather than a ColumnScope or RowScope one.
     */
    internal val backgroundSteps: @Composable() (() -> Unit) = 
        @Composable
        {
            Steps(
                "Podešavanja → Aplikacije → Propušten poziv → " +
                    "Upotreba baterije → dozvolite rad u pozadini i " +
                    "automatsko pokretanje.",
                "Zaključajte aplikaciju u listi skorašnjih aplikacija.",
            )
        }

    internal val backToSettingsLabel: @Composable() (RowScope.() -> Unit) = 
        @Composable
        { Text("← Nazad na podešavanja") }

    internal val testSteps: @Composable() (ColumnScope.() -> Unit) = 
        @Composable
        {
            // The steps quote figures as plain text: a 5–10 second wait, one message per 24 h, and
            // a 1 h option. A change to those rules is not reflected here unless these strings are
            // edited by hand.
            Steps(
                "Uverite se da na kartici Podešavanja piše „Sve je " +
                    "spremno ✓” i da je prekidač uključen.",
                "Sa DRUGOG telefona pozovite ovaj broj. Pustite da zvoni" +
                    " dok se poziv sam ne prekine (ili neka pozivalac spusti " +
                    "slušalicu). Ne pritiskajte crveno dugme – odbijen poziv se" +
                    " ne računa kao propušten.",
                "Za 5–10 sekundi drugi telefon treba da dobije SMS. Na" +
                    " kartici Istorija videćete „SMS poslat”.",
                "Ponovite poziv odmah: drugi put NEĆE stići poruka " +
                    "(ograničenje 1 poruka na 24 h) – u istoriji piše razlog.",
                "Test posle restarta: restartujte telefon, NE otvarajte" +
                    " aplikaciju, pa ponovite poziv sa novog broja (ili privremeno" +
                    " izaberite „1 h” ograničenje).",
            )
        }

    internal val smsNotes: @Composable() (ColumnScope.() -> Unit) = 
        @Composable
        {
            // The bullets are separated by \n inside a single string passed to Body. The 160-to-70
            // note follows from SMS encoding: letters outside the GSM 7-bit alphabet force UCS-2,
            // which fits 70 characters per part. Splitting "va" + "šoj" still yields one word
            // because the pieces join without spaces.
            Body(
                "• SMS se šalje sa vaše SIM kartice i naplaćuje po va" +
                    "šoj tarifi.\n" +
                    "• Slova č, ć, š, ž, đ smanjuju jednu poruku sa 160 na 70" +
                    " znakova. Za jedan SMS pišite bez kvačica.\n" +
                    "• Skriveni brojevi ne mogu da dobiju poruku.\n" +
                    "• Pozivi stariji od 3 sata (npr. telefon je bio " +
                    "ugašen) se ne obrađuju, da ne bi stizale zakasnele poruke.\n" +
                    "• Svi podaci ostaju samo na ovom telefonu.",
            )
        }
}
