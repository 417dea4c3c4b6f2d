/*
 * Builds the two navigation actions that leave the splash screen, each wrapping one action id with
 * no arguments.
 */
package calvidex.it.ersalute.ui.onBoarding

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class SplashFragmentDirections private constructor() {
  companion object {
    fun goToPrivacy(): NavDirections = ActionOnlyNavDirections(R.id.goToPrivacy)
      
    fun goToHome(): NavDirections = ActionOnlyNavDirections(R.id.goToHome)
  }
}
