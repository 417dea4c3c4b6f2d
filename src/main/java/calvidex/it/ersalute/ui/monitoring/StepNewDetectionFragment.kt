/*
 * Runs a nested navigation flow, whose graph id comes from the navigation arguments, inside a
 * child NavHostFragment and draws a step header above it. onCreateView attaches the host under the
 * "newDetection" tag. onViewCreated finds it again by that tag and builds one numbered circle per
 * step, with dashed lines between them. A destination listener then marks each circle done, active
 * or to-do, and fills or dashes the lines as the user moves forward or back.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.utils.CircularTextView
import calvidex.it.ersalute.utils.toPx

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.navArgs

import kotlinx.android.synthetic.main.fragment_step.view.*

class StepNewDetectionFragment : BaseFragment() {

    override fun showHomeAsClose(): Boolean {
        return true
    }

    override fun showHomeAsBack(): Boolean {
        return false
    }

    // Assigned only in onViewCreated; the local root in onCreateView shadows it, so the field is
    // not set before then.
    lateinit var root: ViewGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_step, container, false) as ViewGroup
        val args = navArgs<StepNewDetectionFragmentArgs>()
        // A host is created on every call, but it is attached only when no fragment with the tag
        // exists yet.
        val baseNavHostFragment = NavHostFragment.create(args.value.graphId)

        // commitNow is used so the NavHostFragment can already be found by its "newDetection" tag
        // when onViewCreated runs. A host restored on recreation, or kept while this screen was in
        // the back stack, is reused, so the flow stays on its step.
        if (childFragmentManager.findFragmentByTag("newDetection") == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.innerFragmentContainer, baseNavHostFragment, "newDetection")
                .setPrimaryNavigationFragment(baseNavHostFragment)
                .commitNow()
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view as ViewGroup

        (childFragmentManager.findFragmentByTag("newDetection") as? NavHostFragment)?.navController.also { navController ->
            val circles = mutableListOf<CircularTextView>()
            val lines = mutableListOf<View>()

            // One step indicator per destination, except the last one
            val totalSteps = (navController?.graph?.count() ?: 1) - 1

            for (index in 0 until totalSteps) {
                val counter = CircularTextView(requireContext()).apply {
                    text = (index + 1).toString()
                }
                circles.add(counter)
                root.step_header.addView(counter)

                // Lines go only between circles, so 3 steps give 2 lines, and line i joins circle
                // i to circle i+1.
                if ((index + 1) < totalSteps) {
                    val line = View(context).apply {
                        background = ContextCompat.getDrawable(requireContext(), R.drawable.line_dash)
                        // A width of 0 with weight 1 makes the lines share the free header width.
                        // The height is 4 raw pixels, while the margins are converted with toPx.
                        layoutParams = LinearLayout.LayoutParams(0, 4, 1.0f).apply {
                            marginStart = 4.toPx().toInt()
                            marginEnd = 4.toPx().toInt()
                            gravity = Gravity.CENTER
                        }

                    }
                    lines.add(line)
                    root.step_header.addView(line)
                }
            }

            navController?.addOnDestinationChangedListener { controller, destination, _ ->
                val currentDestination = controller.graph.indexOf(controller.graph.findNode(destination.id))
                when {
                    // The last destination, and any position past it, hides both headers.
                    currentDestination == totalSteps -> {
                        requireView().ending_header.visibility = View.GONE
                        requireView().step_header.visibility = View.GONE
                    }
                    currentDestination > totalSteps -> {
                        requireView().ending_header.visibility = View.GONE
                        requireView().step_header.visibility = View.GONE
                    }
                    else -> {

                        requireView().ending_header.visibility = View.GONE
                        requireView().step_header.visibility = View.VISIBLE

                        circles[currentDestination].status = CircularTextView.Status.ACTIVE
                        for (index in 0 until currentDestination) {
                            circles[index].status = CircularTextView.Status.DONE
                            lines.getOrNull(index)?.background =
                                ContextCompat.getDrawable(requireContext(), R.drawable.line_filled)
                        }
                        for (index in (currentDestination + 1) until totalSteps) {
                            circles[index].status = CircularTextView.Status.TODO
                        }
                        // Resetting these lines to dashed undoes fills left from a later step when
                        // the user navigates back.
                        for (index in currentDestination until totalSteps) {
                            lines.getOrNull(index)?.background =
                                ContextCompat.getDrawable(requireContext(), R.drawable.line_dash)
                        }
                    }
                }
            }
        }

    }
}
