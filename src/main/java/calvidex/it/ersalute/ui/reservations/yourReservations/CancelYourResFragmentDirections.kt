/*
 * Navigation directions for the cancel screen, with a single argument-free action that goes to the
 * reservation screen.
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class CancelYourResFragmentDirections private constructor() {
    companion object {
        fun actionCancelYourResFragmentToReservationFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_cancelYourResFragment_to_reservationFragment)
    }
}
