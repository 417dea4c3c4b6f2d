/*
 * Wraps the goToChooseAvail_P action id as argument-free NavDirections; the private constructor
 * leaves only the companion factory.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ChoosePractitionerFragmentDirections private constructor() {
    companion object {
        fun goToChooseAvailP(): NavDirections = ActionOnlyNavDirections(R.id.goToChooseAvail_P)
    }
}
