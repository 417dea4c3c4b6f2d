/*
 * Builds the argument-free navigation commands FseFragment uses to leave its screen. Each one
 * wraps a single action id in ActionOnlyNavDirections, and the private constructor leaves the
 * companion as the only entry point.
 */
package calvidex.it.ersalute.ui.fse

import calvidex.it.ersalute.R
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class FseFragmentDirections private constructor() {
    companion object {
        fun goToFseDocuments(): NavDirections = ActionOnlyNavDirections(R.id.goToFseDocuments)

        fun goToCeliac(): NavDirections = ActionOnlyNavDirections(R.id.goToCeliac)

        fun actionFseFragmentToFsePrescriptionsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_fseFragment_to_fsePrescriptionsFragment)

    }
}
