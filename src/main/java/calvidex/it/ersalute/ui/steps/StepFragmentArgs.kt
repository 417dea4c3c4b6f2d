/*
 * Carries the one required navigation argument of StepFragment, the id of the graph it hosts, and
 * converts it to and from a Bundle under the key "graph_id".
 */
package calvidex.it.ersalute.ui.steps

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Argomenti di navigazione di StepFragment.
 */

data class StepFragmentArgs(
    val graphId: Int
) :
    NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("graph_id", this.graphId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): StepFragmentArgs {
            bundle.classLoader = StepFragmentArgs::class.java.classLoader
            val __graphId : Int
            // A missing key throws instead of falling back to a default, so a StepFragment opened
            // without graph_id fails when its arguments are first read.
            if (bundle.containsKey("graph_id")) {
                __graphId = bundle.getInt("graph_id")
            } else {
                throw IllegalArgumentException("Required argument \"graph_id\" is missing and does not have an android:defaultValue")
            }
            return StepFragmentArgs(__graphId)
        }
    }
}
