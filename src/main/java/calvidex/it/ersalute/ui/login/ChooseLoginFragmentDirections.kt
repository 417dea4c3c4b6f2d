/*
 * Builds the navigation action from the choose-login screen to the login screen, putting the
 * optional user id into the arguments Bundle under "userUID".
 */
package calvidex.it.ersalute.ui.login

import calvidex.it.ersalute.R

import android.os.Bundle

import androidx.navigation.NavDirections

class ChooseLoginFragmentDirections private constructor() {
  private data class ActionChooseLoginFragmentToLoginFragment(
    val userUID: String?
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_chooseLoginFragment_to_loginFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // A null userUID is still stored under the key, as a null value.
      result.putString("userUID", this.userUID)
      return result
    }
  }

  companion object {
    fun actionChooseLoginFragmentToLoginFragment(userUID: String?): NavDirections =
        ActionChooseLoginFragmentToLoginFragment(userUID)
  }
}
