/*
 * Supplies the typed navigation action from the practitioner search step to the
 * choose-practitioner destination, with no arguments.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class SearchPractitionerFragmentDirections private constructor() {
  companion object {
    fun goToChoosePractP(): NavDirections = ActionOnlyNavDirections(R.id.goToChoosePract_P)
  }
}
