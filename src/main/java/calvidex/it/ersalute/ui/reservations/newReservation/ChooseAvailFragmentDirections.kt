/*
 * Holds only a factory for the ORDERSSN contact-step action, and the private constructor makes the
 * companion the only way to reach it.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ChooseAvailFragmentDirections private constructor() {
    companion object {
        fun goToSelectContactO(): NavDirections {
            return ActionOnlyNavDirections(R.id.goToSelectContact_O)
        }
    }
}
