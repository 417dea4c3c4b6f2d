/*
 * Supplies the navigation direction that leaves the cancel-reservation screen through the
 * goToConfirmCancel action, which carries no arguments.
 */
package calvidex.it.ersalute.ui.reservations.cancelReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class CancelReservationFragmentDirections private constructor() {
  companion object {
    fun goToConfirmCancel(): NavDirections = ActionOnlyNavDirections(R.id.goToConfirmCancel)
  }
}
