/*
 * Supplies the navigation action from choosing an availability to choosing a contact, with no
 * arguments.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ModifyChooseAvailFragmentDirections private constructor() {
  companion object {
    fun goToSelectContactO(): NavDirections = ActionOnlyNavDirections(R.id.goToSelectContact_O)
  }
}
