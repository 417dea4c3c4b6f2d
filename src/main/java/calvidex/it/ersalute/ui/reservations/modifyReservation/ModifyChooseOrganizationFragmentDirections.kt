/*
 * Supplies the navigation action from choosing an organization to choosing an availability, with
 * no arguments.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ModifyChooseOrganizationFragmentDirections private constructor() {
  companion object {
    fun goToChooseAvailO(): NavDirections = ActionOnlyNavDirections(R.id.goToChooseAvail_O)
  }
}
