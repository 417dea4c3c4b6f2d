/*
 * Provides the single navigation action out of the user validation screen, to the consent screen,
 * with no arguments.
 */
package calvidex.it.ersalute.ui.login

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import calvidex.it.ersalute.R

public class ValidateUserFragmentDirections private constructor() {
  public companion object {
    public fun actionValidateUserFragmentToGiveConsentFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_validateUserFragment_to_giveConsentFragment)
  }
}
