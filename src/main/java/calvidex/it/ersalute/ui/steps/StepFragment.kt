/*
 * Runs a multi-step flow. The graph id passed as an argument goes into a child NavHostFragment. A
 * header of numbered circles joined by dashed lines is drawn, one circle per step. A listener on
 * the inner controller updates the circles as each destination is shown. onCreateView must attach
 * the host under the "test" tag before onViewCreated looks it up, and the last two graph nodes
 * switch the header to the ending view.
 */
package calvidex.it.ersalute.ui.steps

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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.navArgs

class StepFragment : BaseFragment() {

    override fun showHomeAsBack()= false

    override fun showHomeAsClose() = true

    /**
     * Assigned in onViewCreated. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var root : ViewGroup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(calvidex.it.ersalute.R.layout.fragment_step, container, false)

        // navArgs reads graph_id through StepFragmentArgs.fromBundle, which throws if the argument
        // is missing. The host is built here even when an existing one is reused below.
        val navHostFragment = NavHostFragment.create(navArgs<StepFragmentArgs>().value.graphId)

        // commitNow attaches the host synchronously, so onViewCreated can find it under the same
        // "test" tag. As primary navigation fragment, the inner graph receives Back first. A host
        // restored on recreation, or kept while this screen was in the back stack, is reused, so
        // the flow stays on its step.
        if (childFragmentManager.findFragmentByTag("test") == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.innerFragmentContainer, navHostFragment, "test")
                .setPrimaryNavigationFragment(navHostFragment)
                .commitNow()
        }

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root=view as ViewGroup
        val navController = (childFragmentManager.findFragmentByTag("test") as? NavHostFragment)?.navController

        val circles = ArrayList<CircularTextView>()
        val lines = ArrayList<View>()
        // Un pallino per ogni fase; gli ultimi due nodi del grafo mostrano l'header finale
        val forEndIndex=(navController?.graph?.count()?:1) - 2

        // A graph of 5 nodes gives forEndIndex 3, which draws circles 1 to 3 with two lines
        // between them. A null controller gives 1 - 2 = -1, and any graph under 3 nodes gives no
        // circles, so the loop does not run.
        for (i in 0 until forEndIndex) {

            val screenNumber = CircularTextView(requireContext())
            screenNumber.text = (i + 1).toString()
            circles.add(screenNumber)
            root.findViewById<LinearLayout>(R.id.step_header).addView(screenNumber)

            // Lines go only between circles, so there are forEndIndex - 1 of them. Line i joins
            // circle i to circle i + 1.
            if (i + 1 < forEndIndex) {
                val line = View(context)
                line.background = ContextCompat.getDrawable(requireContext(),R.drawable.line_dash)
                // Width 0 with weight 1 makes the lines share the leftover row width equally. The
                // height of 4 is raw pixels, while the margins are converted with toPx.
                val layoutParams = LinearLayout.LayoutParams(
                    0,
                    4,
                    1f
                )

                layoutParams.marginStart=4.toPx().toInt()
                layoutParams.marginEnd=4.toPx().toInt()
                layoutParams.gravity=Gravity.CENTER
                line.layoutParams = layoutParams
                lines.add(line)
                root.findViewById<LinearLayout>(R.id.step_header).addView(line)
            }

        }

        // NavController calls a newly added listener right away when it already has a current
        // destination, so the header reflects the current step as soon as it is registered.
        navController?.addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener {
            override fun onDestinationChanged(
                controller: NavController,
                destination: NavDestination,
                arguments: Bundle?
            ) {
                // The index is the node's position when the graph is iterated, so circle i is
                // matched to the i-th node the graph yields.
                val currentIndex = controller.graph.indexOf(controller.graph.findNode(destination.id))

                if (currentIndex < forEndIndex) {
                    // Siamo in una delle fasi del flusso - mostra header dei pallini
                    requireView().findViewById<ConstraintLayout>(R.id.ending_header).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.step_header).visibility =
                        View.VISIBLE
                    circles[currentIndex].setStatus(CircularTextView.Status.ACTIVE)

                    for (i in 0 until currentIndex) {
                        circles[i].setStatus(CircularTextView.Status.DONE)
                        lines.getOrNull(i)?.background =
                            ContextCompat.getDrawable(requireContext(), R.drawable.line_filled)
                    }

                    for (i in currentIndex + 1 until forEndIndex) {
                        circles[i].setStatus(CircularTextView.Status.TODO)
                    }

                    // Setting lines from currentIndex onward back to dashed undoes filled lines
                    // when the user goes back. getOrNull skips index forEndIndex - 1, which has no
                    // line.
                    for (i in currentIndex until forEndIndex) {
                        lines.getOrNull(i)?.background =
                            ContextCompat.getDrawable(requireContext(), R.drawable.line_dash)
                    }
                } else {
                    // Siamo alla fine del flusso - mostra header finale
                    requireView().findViewById<ConstraintLayout>(R.id.ending_header).visibility =
                        View.VISIBLE
                    // Circle states are left unchanged here. They are all recomputed when a step
                    // destination is shown again.
                    requireView().findViewById<LinearLayout>(R.id.step_header).visibility =
                        View.GONE


                }
            }
        })


    }

}
