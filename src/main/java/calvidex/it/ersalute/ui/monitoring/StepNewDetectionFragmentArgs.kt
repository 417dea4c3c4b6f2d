/*
 * Carries the graph id that StepNewDetectionFragment reads through navArgs, stored in a Bundle
 * under the "graph_id" key.
 */
package calvidex.it.ersalute.ui.monitoring

import android.os.Bundle

import androidx.navigation.NavArgs

data class StepNewDetectionFragmentArgs(
    val graphId: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("graph_id", this.graphId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): StepNewDetectionFragmentArgs {
            // Lets unparcelling resolve classes through this module's class loader.
            bundle.setClassLoader(StepNewDetectionFragmentArgs::class.java.classLoader)
            val __graphId : Int
            // getInt would return 0 for a missing key, so the key is checked first and a missing
            // id fails with IllegalArgumentException instead.
            if (bundle.containsKey("graph_id")) {
                __graphId = bundle.getInt("graph_id")
            } else {
                throw IllegalArgumentException("Required argument \"graph_id\" is missing and does not have an android:defaultValue")
            }
            return StepNewDetectionFragmentArgs(__graphId)
        }
    }
}
