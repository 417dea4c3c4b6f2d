/*
 * Builds argument-free navigation directions for this step's two actions: going to organization
 * choice and going to the add-service step.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * Only the companion's factory functions are used.
 */
class ConfirmServiceFragmentDirections private constructor() {
    companion object {
        fun goToChooseOrgS(): NavDirections =
            ActionOnlyNavDirections(R.id.goToChooseOrg_S)

        fun goToStep15(): NavDirections =
            ActionOnlyNavDirections(R.id.goToStep1_5)
    }
}
