/*
 * Wraps the goToChooseOrg_S action id as argument-free NavDirections; the private constructor
 * leaves only the companion factory.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class ChooseServiceFragmentDirections private constructor() {
    companion object {
        fun goToChooseOrgS(): NavDirections = ActionOnlyNavDirections(R.id.goToChooseOrg_S)
    }
}
