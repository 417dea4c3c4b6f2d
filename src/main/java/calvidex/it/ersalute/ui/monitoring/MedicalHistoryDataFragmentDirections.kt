/*
 * Builds navigation directions from the medical history screen; goToSerologicalTest gives an
 * action with no arguments.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class MedicalHistoryDataFragmentDirections private constructor() {
    companion object {
        fun goToSerologicalTest() : NavDirections = ActionOnlyNavDirections(R.id.goToSerologicalTest)
    }
}
