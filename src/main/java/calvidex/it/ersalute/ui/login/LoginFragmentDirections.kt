/*
 * Exposes four navigation actions out of the login screen, to registration, user validation,
 * consent and home. Each factory wraps a resource action id in ActionOnlyNavDirections, which
 * carries an empty argument Bundle for a NavController to follow.
 */
package calvidex.it.ersalute.ui.login

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import calvidex.it.ersalute.R

public class LoginFragmentDirections private constructor() {
  public companion object {
    public fun actionLoginFragmentToRegisterUserFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_loginFragment_to_registerUserFragment)

    public fun actionLoginFragmentToValidateUserFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_loginFragment_to_validateUserFragment)

    public fun actionLoginFragmentToGiveConsentFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_loginFragment_to_giveConsentFragment)

    public fun actionLoginFragmentToHomeFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_loginFragment_to_homeFragment)
  }
}
