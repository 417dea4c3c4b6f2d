/*
 * Gives type-safe navigation from the order choice to the organization choice, using
 * goToChooseOrg_O with no arguments.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ChooseOrderFragmentDirections private constructor() {
    companion object {
        fun goToChooseOrgO(): NavDirections =
            ActionOnlyNavDirections(R.id.goToChooseOrg_O)
    }
}
