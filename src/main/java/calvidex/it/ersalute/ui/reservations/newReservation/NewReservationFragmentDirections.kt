/*
 * Builds the navigation action from the new-reservation screen to the step screen, carrying the id
 * of the nested graph that screen should run.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import android.os.Bundle
import androidx.navigation.NavDirections

class NewReservationFragmentDirections private constructor() {
  private data class ActionNewReservationFragmentToStepFragment(
    val graphId: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_newReservationFragment_to_step_fragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Stores the graph id under the "graph_id" key, which the receiving screen has to read with
      // the same name.
      result.putInt("graph_id", this.graphId)
      return result
    }
  }

  companion object {
    fun actionNewReservationFragmentToStepFragment(graphId: Int): NavDirections =
        ActionNewReservationFragmentToStepFragment(graphId)
  }
}
