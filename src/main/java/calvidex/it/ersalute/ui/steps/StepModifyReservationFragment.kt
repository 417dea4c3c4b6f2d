/*
 * Sets up a multi-step flow for changing an existing reservation and draws a numbered progress
 * header above it. In onCreateView it reads the navigation arguments and loads the reservation
 * into an activity-scoped view model. It picks a use case from the reservation's form type and
 * regime, then sets services, orders and channel. It then embeds a nested nav host for the given
 * graph. onViewCreated finds that host by tag, so the host must already be committed. It builds
 * one circle per graph node except two, with dashed lines between them, and a destination listener
 * restyles them or shows the ending header.
 */
package calvidex.it.ersalute.ui.steps

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.MODULISTICA_EXTRA_SSN
import calvidex.it.ersalute.model.MODULISTICA_LA_SSN
import calvidex.it.ersalute.model.MODULISTICA_LP
import calvidex.it.ersalute.model.MODULISTICA_RICETTA_SSN
import calvidex.it.ersalute.model.MODULISTICA_SPORT
import calvidex.it.ersalute.model.REGIME_LP
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.reservations.modifyReservation.ModifyReservationViewModel
import calvidex.it.ersalute.utils.CircularTextView
import calvidex.it.ersalute.utils.mapOrders
import calvidex.it.ersalute.utils.toPx
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.navArgs

class StepModifyReservationFragment : BaseFragment() {

    lateinit var root: ViewGroup

    /**
     * Stays null when the fragment has no activity, so every use below goes through safe calls.
     */
    var modifyReservationViewModel: ModifyReservationViewModel? = null

    override fun showHomeAsClose() = true

    override fun showHomeAsBack() = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val group = inflater.inflate(
            R.layout.fragment_step, container, false
        )

        // Scoped to the hosting activity, so the values set here last as long as that activity and
        // go to any caller asking its provider for this class.
        activity?.let { ctx ->
            modifyReservationViewModel = ViewModelProviders.of(
                ctx, AndroidViewModelFactory()
            ).get(
                ModifyReservationViewModel::class.java
            )
        }

        // The navArgs delegate builds the args through fromBundle, which throws if either required
        // argument is missing.
        val args: StepModifyReservationFragmentArgs by navArgs()
        val graphId = args.graphId

        val reservation = args.reservation
        modifyReservationViewModel?.setAvailabilityInfos(reservation)

        //Setto l'usecease.
        when (reservation.getModulistica()) {
            // Orders come from the reservation's contained list, or an empty list when that is
            // null, and the current value of the mapOrders result is passed on.
            MODULISTICA_RICETTA_SSN -> {
                modifyReservationViewModel?.useCase = ModifyReservationViewModel.UseCase.ORDERSSN
                val contained = reservation.disponibilita?.contained ?: emptyList()
                modifyReservationViewModel?.setSelectedOrders(mapOrders(contained).value)
                modifyReservationViewModel?.setSelectedService(reservation.listaPrestazioni)

            }
            MODULISTICA_EXTRA_SSN -> {
                if (reservation.getModulistica() == MODULISTICA_EXTRA_SSN || reservation.getModulistica() == MODULISTICA_LP) {
                    when {
                        // Regime LP with a practitioner gives LP_PRACTITIONER and without one
                        // gives LP_SERVICE; any other regime gives SP.
                        reservation.getRegime() == REGIME_LP -> {
                            when {
                                reservation.medico != null -> {
                                    modifyReservationViewModel?.useCase = ModifyReservationViewModel.UseCase.LP_PRACTITIONER
                                }
                                else -> modifyReservationViewModel?.useCase = ModifyReservationViewModel.UseCase.LP_SERVICE
                            }
                        }
                        else -> modifyReservationViewModel?.useCase = ModifyReservationViewModel.UseCase.SP
                    }
                    modifyReservationViewModel?.setSelectedService(reservation.listaPrestazioni)
                }
            }
            MODULISTICA_LA_SSN -> {
                modifyReservationViewModel?.useCase = ModifyReservationViewModel.UseCase.LA
                modifyReservationViewModel?.setSelectedService(reservation.listaPrestazioni)
            }
            MODULISTICA_SPORT -> {
                modifyReservationViewModel?.useCase = ModifyReservationViewModel.UseCase.SPORT
                modifyReservationViewModel?.setSelectedService(reservation.listaPrestazioni)
            }
            else -> {
            }
        }
        // A reservation with no channel type is recorded as "ALTRO".
        modifyReservationViewModel?.setChannelType(reservation.getChannelType() ?: "ALTRO")

        // A recreated view keeps the inner host that the child fragment manager restored, and with
        // it the step the user reached.
        if (childFragmentManager.findFragmentByTag("test") == null) {
            // commitNow attaches the host synchronously, so the tag lookup in onViewCreated finds
            // it; as primary navigation fragment it also takes back presses.
            val mainNavHost = NavHostFragment.create(graphId)
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.innerFragmentContainer, mainNavHost, "test"
                )
                .setPrimaryNavigationFragment(mainNavHost)
                .commitNow()
        }


        return group
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Kept so the header containers can be looked up later.
        root = view as ViewGroup
        val hostFragment = childFragmentManager.findFragmentByTag(
            "test"
        ) as? NavHostFragment

        val circularTextViews = kotlin.collections.ArrayList<CircularTextView>()
        val lineViews = kotlin.collections.ArrayList<View>()

        // The last two graph nodes get no circle. A graph of 6 nodes gives totalItems 4: circles 1
        // to 4 and 3 lines. With no host this is -1, so the loop range is empty.
        val totalItems = (hostFragment?.navController?.graph?.count() ?: 1) - 2
        for (i in 0..(totalItems - 1)) {
            val circularTextView = CircularTextView(requireContext()).apply {
                text = (i + 1).toString()
            }
            circularTextViews.add(circularTextView)
            root.findViewById<LinearLayout>(R.id.step_header).addView(circularTextView)

            // Lines go only between circles, so n circles get n - 1 lines, and line i joins circle
            // i to circle i + 1.
            if (i + 1 < totalItems) {
                val lineView = View(context).apply {
                    background = ContextCompat.getDrawable(requireContext(), R.drawable.line_dash)
                    // Zero width with weight 1 lets the lines share the remaining row width
                    // evenly. The height is 4 raw pixels, while the margins are converted with
                    // toPx.
                    layoutParams = LinearLayout.LayoutParams(
                        0, 4, 1f
                    ).apply {
                        marginStart = 4.toPx().toInt()
                        marginEnd = 4.toPx().toInt()
                        gravity = Gravity.CENTER
                    }
                }
                lineViews.add(lineView)

                root.findViewById<LinearLayout>(R.id.step_header).addView(lineView)
            }
        }

        hostFragment?.navController?.apply {
            addOnDestinationChangedListener { controller, destination, _ ->
                val currentIndex = controller.graph.indexOf(controller.graph.findNode(destination.id))
                // Only the two trailing nodes reach this branch: with totalItems 4, index 4 or 5
                // shows the ending header.
                if (currentIndex >= totalItems) {
                    requireView().findViewById<ConstraintLayout>(R.id.ending_header).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.step_header).visibility = View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.ending_header).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.step_header).visibility = View.VISIBLE

                    circularTextViews[currentIndex].status = CircularTextView.Status.ACTIVE
                    for (i in 0..(currentIndex - 1)) {
                        circularTextViews[i].status = CircularTextView.Status.DONE
                        lineViews.getOrNull(i)?.apply {
                            background = ContextCompat.getDrawable(requireContext(), R.drawable.line_filled)
                        }
                    }
                    for (i in (currentIndex + 1)..(totalItems - 1)) {
                        circularTextViews[i].status = CircularTextView.Status.TODO
                    }
                    // getOrNull is needed because there is one fewer line than circles, so the
                    // last index has no line.
                    for (i in currentIndex..(totalItems - 1)) {
                        lineViews.getOrNull(i)?.apply {
                            background = ContextCompat.getDrawable(requireContext(), R.drawable.line_dash)
                        }
                    }
                }
            }
        }
    }
}
