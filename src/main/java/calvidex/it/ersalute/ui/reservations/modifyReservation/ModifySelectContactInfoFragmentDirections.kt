/*
 * Gives the argument-free direction for the goToRecap_O navigation action.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ModifySelectContactInfoFragmentDirections private constructor() {
  companion object {
    fun goToRecapO(): NavDirections = ActionOnlyNavDirections(R.id.goToRecap_O)
  }
}
