/*
 * Builds the navigation actions that leave the settings screen, each wrapping one action id in an
 * ActionOnlyNavDirections that carries no arguments.
 */
package calvidex.it.ersalute.ui.settings

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The private constructor means the class is never instantiated, so callers use only the companion
 * functions.
 */
class SettingsFragmentDirections private constructor() {
    companion object {
        fun goToSettingsProfile(): NavDirections =
            ActionOnlyNavDirections(R.id.goToSettingsProfile)


        fun actionSettingsFragmentToOperationsLogFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_settingsFragment_to_operationsLogFragment)

        fun actionSettingsFragmentToNotificationListFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_settingsFragment_to_notificationListFragment)

        fun actionSettingsFragmentToPrivacyWebViewFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_settingsFragment_to_privacyWebViewFragment)

        fun actionSettingsFragmentToGuideWebViewFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_settingsFragment_to_guideWebViewFragment)
    }
}
