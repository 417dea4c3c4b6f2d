/*
 * Gives the navigation step from the organization choice to the next screen through the
 * argument-free goToChooseAvail_O action.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ChooseOrganizationFragmentDirections private constructor() {
    companion object {
        fun goToChooseAvailO(): NavDirections =
            ActionOnlyNavDirections(R.id.goToChooseAvail_O)
    }
}
