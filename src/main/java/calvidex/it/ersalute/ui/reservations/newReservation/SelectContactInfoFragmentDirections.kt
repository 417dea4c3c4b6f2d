/*
 * Supplies the argument-free navigation action leading from the contact-info selection step to the
 * recap destination.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class SelectContactInfoFragmentDirections private constructor() {
  companion object {
    fun goToRecapO(): NavDirections = ActionOnlyNavDirections(R.id.goToRecap_O)
  }
}
