/*
 * Builds the navigation targets out of the consent screen. The route to login carries a nullable
 * userUID in a Bundle. The two routes to web view screens carry no arguments.
 */
package calvidex.it.ersalute.ui.login

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import calvidex.it.ersalute.R

class GiveConsentFragmentDirections private constructor() {
  private data class ActionGiveConsentFragmentToLoginFragment(
    public val userUID: String?
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_giveConsentFragment_to_loginFragment

    public override fun getArguments(): Bundle {
        val result = Bundle()
        // The key must match the one LoginFragmentArgs.fromBundle reads. A null userUID is still
        // stored, so the key is present.
        result.putString("userUID", this.userUID)
        return result
      }
  }

  public companion object {
    public fun actionGiveConsentFragmentToLoginFragment(userUID: String?): NavDirections =
        ActionGiveConsentFragmentToLoginFragment(userUID)

    public fun actionGiveConsentFragmentToConsensiWebViewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_giveConsentFragment_to_consensiWebViewFragment)

    public fun actionGiveConsentFragmentToConsegnaWebViewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_giveConsentFragment_to_consegnaWebViewFragment)
  }
}
