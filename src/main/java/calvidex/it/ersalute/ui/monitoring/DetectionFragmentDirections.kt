/*
 * Navigation directions for DetectionFragment, exposing its one argument-free action to the
 * medical-history step.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * The private constructor leaves the companion factory as the only entry point.
 */
class DetectionFragmentDirections private constructor() {
  companion object {
    fun goToMedicalHistoryData(): NavDirections = ActionOnlyNavDirections(R.id.goToMedicalHistoryData)
  }
}
