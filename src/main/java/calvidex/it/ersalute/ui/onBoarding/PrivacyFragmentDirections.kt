/*
 * Builds navigation actions that leave the privacy screen. Each factory wraps one action id with
 * no arguments, and the private constructor leaves only the companion functions to use.
 */
package calvidex.it.ersalute.ui.onBoarding

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class PrivacyFragmentDirections private constructor() {
  companion object {
    fun goToHome(): NavDirections = ActionOnlyNavDirections(R.id.goToHome)
      
    fun actionPrivacyFragmentToPrivacyWebViewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_privacyFragment_to_privacyWebViewFragment)
  }
}
