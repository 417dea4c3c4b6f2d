/*
 * Supplies the argument-free navigation action from the celiac screen to its history; the class
 * itself is never instantiated.
 */
package calvidex.it.ersalute.ui.fse.celiac

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class CeliacFragmentDirections private constructor() {
    companion object {
        fun goToCeliacHistory(): NavDirections =
            ActionOnlyNavDirections(R.id.goToCeliacHistory)
    }
}
