/*
 * Navigation directions from the profile screen: each factory returns an argument-less action, two
 * to consent web views and one to the consent-giving screen.
 */
package calvidex.it.ersalute.ui.settings.profile

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class SettingsProfileFragmentDirections private constructor() {
  companion object {
    fun actionSettingsProfileFragmentToConsegnaWebViewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsProfileFragment_to_consegnaWebViewFragment)

    fun actionSettingsProfileFragmentToConsensiWebViewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settingsProfileFragment_to_consensiWebViewFragment)

    fun goToGiveConsentProfile(): NavDirections =
        ActionOnlyNavDirections(R.id.goToGiveConsentProfile)
  }
}
