/*
 * Defines the navigation exits of the registration screen. Two actions, to validation and to
 * consent, carry no arguments. goToLogin carries a nullable userUID under the "userUID" key that
 * LoginFragmentArgs reads.
 */
package calvidex.it.ersalute.ui.login

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import calvidex.it.ersalute.R

public class RegisterUserFragmentDirections private constructor() {
  private data class GoToLogin(
    public val userUID: String?
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.goToLogin

    public override fun getArguments(): Bundle {
        val result = Bundle()
        // Null is still written, so LoginFragmentArgs.fromBundle finds the key and returns a null
        // userUID instead of throwing.
        result.putString("userUID", this.userUID)
        return result
      }
  }

  public companion object {
    public fun actionRegisterUserFragmentToValidateUserFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_registerUserFragment_to_validateUserFragment)

    public fun actionRegisterUserFragmentToGiveConsentFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_registerUserFragment_to_giveConsentFragment)

    public fun goToLogin(userUID: String?): NavDirections = GoToLogin(userUID)
  }
}
