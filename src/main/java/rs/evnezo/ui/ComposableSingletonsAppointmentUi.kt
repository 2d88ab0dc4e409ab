/*
 * Holds fixed composable lambdas, each drawing one Text with a Serbian label for the appointment
 * screens. Each lambda is created once with the object, so every read returns the same instance.
 * The RowScope lambdas fit button content slots. The receiver-less ones fit slots such as dialog
 * titles, dialog bodies and text-field labels. The only thing they share beyond Text is the muted
 * color.
 */
package rs.evnezo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every member is internal and holds no state, so the lambdas can be read in any order and from
 * any composable in the module.
 */
object ComposableSingletonsAppointmentUiKt {
  internal val `lambda$-142393420`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Završeno")
  }

  /**
   * Drawn in muted, like the delete label, so these two actions stand apart from the
   * default-colored ones.
   */
  internal val `lambda$290970433`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Otkaži", color = muted)
  }

  internal val `lambda$167794778`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Pošalji zahtev za recenziju")
  }

  internal val `lambda$384755530`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Obriši", color = muted)
  }

  internal val `lambda$-586113768`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Pošalji ipak")
  }

  internal val `lambda$817755418`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Ne šalji")
  }

  /**
   * Has no RowScope receiver, so unlike the button labels it fits a plain composable slot rather
   * than a row.
   */
  internal val `lambda$-1624457825`: @Composable() (() -> Unit) = {
    Text(text = "Već poslat zahtev")
  }

  internal val `lambda$532442140`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Otkaži termin")
  }

  internal val `lambda$-560193062`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Nazad")
  }

  internal val `lambda$-1193808971`: @Composable() (() -> Unit) = {
    Text(text = "Otkazati termin?")
  }

  /**
   * Dialog body saying a cancelled appointment stays listed and that nothing, not even a review
   * request, is sent to the customer.
   */
  internal val `lambda$407357076`: @Composable() (() -> Unit) = {
    Text(text = "Termin ostaje u listi kao otkazan. Mušteriji se ništa ne šalje, pa ni zahtev za recenziju.")
  }

  internal val `lambda$1973966227`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "U redu")
  }

  internal val `lambda$904024812`: @Composable() (() -> Unit) = {
    Text(text = "Nema linka za recenziju")
  }

  /**
   * Tells the user where in the settings to enter a Google review link when none is set.
   */
  internal val `lambda$2026304011`: @Composable() (() -> Unit) = {
    Text(text = "Termin je označen kao završen. Da bi mušterije dobijale zahtev, unesite Google link u Podešavanja → Recenzije posle usluge.")
  }

  internal val `lambda$1857307582`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Sačuvaj")
  }

  internal val `lambda$-1966303364`: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Odustani")
  }

  internal val `lambda$-426677161`: @Composable() (() -> Unit) = {
    Text(text = "Dodaj termin")
  }

  internal val `lambda$1396276646`: @Composable() (() -> Unit) = {
    Text(text = "Ime mušterije")
  }

  internal val `lambda$1990470095`: @Composable() (() -> Unit) = {
    Text(text = "Broj telefona")
  }

  /**
   * The label marks the service field as optional.
   */
  internal val `lambda$-2060960338`: @Composable() (() -> Unit) = {
    Text(text = "Usluga (nije obavezno)")
  }
}
