/*
 * Moves the login screen's single userUID argument into and out of a Bundle, so that toBundle on
 * the sending side and fromBundle on the receiving side agree on the "userUID" key.
 */
package calvidex.it.ersalute.ui.login

import android.os.Bundle
import androidx.navigation.NavArgs

public data class LoginFragmentArgs(
  public val userUID: String?
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("userUID", this.userUID)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): LoginFragmentArgs {
      bundle.setClassLoader(LoginFragmentArgs::class.java.classLoader)
      val __userUID : String?
      if (bundle.containsKey("userUID")) {
        __userUID = bundle.getString("userUID")
      } else {
        throw IllegalArgumentException("Required argument \"userUID\" is missing and does not have an android:defaultValue")
      }
      return LoginFragmentArgs(__userUID)
    }
  }
}
