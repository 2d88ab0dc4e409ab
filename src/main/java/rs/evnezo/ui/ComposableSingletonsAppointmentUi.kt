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
  internal val doneLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Završeno")
  }

  /**
   * Drawn in muted, like the delete label, so these two actions stand apart from the
   * default-colored ones.
   */
  internal val cancelLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Otkaži", color = muted)
  }

  internal val requestReviewLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Pošalji zahtev za recenziju")
  }

  internal val deleteLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Obriši", color = muted)
  }

  internal val sendAnywayLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Pošalji ipak")
  }

  internal val dontSendLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Ne šalji")
  }

  /**
   * Has no RowScope receiver, so unlike the button labels it fits a plain composable slot rather
   * than a row.
   */
  internal val alreadySentTitle: @Composable() (() -> Unit) = {
    Text(text = "Već poslat zahtev")
  }

  internal val cancelAppointmentLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Otkaži termin")
  }

  internal val backLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Nazad")
  }

  internal val cancelTitle: @Composable() (() -> Unit) = {
    Text(text = "Otkazati termin?")
  }

  /**
   * Dialog body saying a cancelled appointment stays listed and that nothing, not even a review
   * request, is sent to the customer.
   */
  internal val cancelText: @Composable() (() -> Unit) = {
    Text(text = "Termin ostaje u listi kao otkazan. Mušteriji se ništa ne šalje, pa ni zahtev za recenziju.")
  }

  internal val okLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "U redu")
  }

  internal val noLinkTitle: @Composable() (() -> Unit) = {
    Text(text = "Nema linka za recenziju")
  }

  /**
   * Tells the user where in the settings to enter a Google review link when none is set.
   */
  internal val noLinkText: @Composable() (() -> Unit) = {
    Text(text = "Termin je označen kao završen. Da bi mušterije dobijale zahtev, unesite Google link u Podešavanja → Recenzije posle usluge.")
  }

  internal val saveLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Sačuvaj")
  }

  internal val dismissLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = "Odustani")
  }

  internal val addTitle: @Composable() (() -> Unit) = {
    Text(text = "Dodaj termin")
  }

  internal val nameLabel: @Composable() (() -> Unit) = {
    Text(text = "Ime mušterije")
  }

  internal val phoneLabel: @Composable() (() -> Unit) = {
    Text(text = "Broj telefona")
  }

  /**
   * The label marks the service field as optional.
   */
  internal val serviceLabel: @Composable() (() -> Unit) = {
    Text(text = "Usluga (nije obavezno)")
  }
}
