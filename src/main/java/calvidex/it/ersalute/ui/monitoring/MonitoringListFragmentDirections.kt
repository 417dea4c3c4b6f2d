/*
 * Builds the navigation action from the monitoring list to the new-detection screen. The private
 * constructor leaves the companion factory as the only way to get it, and the graph id travels as
 * an Int argument.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R
import android.os.Bundle
import androidx.navigation.NavDirections

class MonitoringListFragmentDirections private constructor() {
  private data class ActionMonitoringListFragmentToNewDetectionFragment(
    val graphId: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_monitoringListFragment_to_NewDetectionFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The destination receives the id under the key graph_id.
      result.putInt("graph_id", this.graphId)
      return result
    }
  }

  companion object {
    fun actionMonitoringListFragmentToNewDetectionFragment(graphId: Int): NavDirections =
        ActionMonitoringListFragmentToNewDetectionFragment(graphId)
  }
}
