/*
 * Supplies the navigation direction from the confirm-cancel screen back to the reservations
 * screen. It is used once a pending cancellation result arrives and carries no arguments.
 */
package calvidex.it.ersalute.ui.reservations.cancelReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ConfirmCancelFragmentDirections private constructor() {
  companion object {
    fun actionConfirmCancelReservationFragmentToReservationFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_confirmCancelReservationFragment_to_reservationFragment)
  }
}
