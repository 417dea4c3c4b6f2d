/*
 * Exposes the argument-free goToSummary action as NavDirections, and the class cannot be
 * instantiated.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class SerologicalTestFragmentDirections private constructor() {
  companion object {
    fun goToSummary(): NavDirections = ActionOnlyNavDirections(R.id.goToSummary)
  }
}
