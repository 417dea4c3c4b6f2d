/*
 * Shows the entry screen for a new reservation, where each card picks a use case, clears earlier
 * choices on a view model shared with the host activity, and starts a fetch. Three observers watch
 * the orders, services and organizations states of that view model. When one of them gets an event
 * that is still pending, it navigates to the step screen with a nested graph chosen for that flow,
 * then completes the event. Because the view model belongs to the activity, the use case and
 * selections set here are still there on the step screens.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import org.hl7.fhir.instance.model.Patient

class NewReservationFragment() : BaseFragment() {
    /**
     * Stays null if the fragment has no activity when its view is created, so every later use goes
     * through a safe call.
     */
    private var reservationViewModel: NewReservationViewModel?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_reservations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Passing the activity as the owner gives this screen the same view model instance as
        // other fragments in that activity, so state set here carries into later steps.
        activity?.let { itActivity ->
            reservationViewModel = ViewModelProvider(itActivity, AndroidViewModelFactory()).get(
                NewReservationViewModel::class.java)
            // Clears any services left from an earlier visit each time the view is created.
            reservationViewModel?.setSelectedService(emptyList())
            // Tied to the view lifecycle, so the observer is removed when this view is destroyed
            // and cannot navigate from a dead view.
            reservationViewModel?.getOrdersState()?.observe(viewLifecycleOwner, Observer { eventOk ->
                if(eventOk.isPending()){
                    findNavController().navigate(NewReservationFragmentDirections.actionNewReservationFragmentToStepFragment(R.navigation.new_res_order_ssn_graph))
                    eventOk.complete()
                }
            })

            reservationViewModel?.getServicesState()?.observe(viewLifecycleOwner, Observer { eventOk ->
                if(eventOk.isPending()){
                    // The services state is shared by the LA, SP and sport cards, so the stored
                    // use case picks the graph: SPORT gets the sport graph, and anything else,
                    // null included, gets the from-service graph.
                    when(reservationViewModel?.getUseCase()){
                        NewReservationViewModel.UseCase.SPORT ->
                            findNavController().navigate(NewReservationFragmentDirections.actionNewReservationFragmentToStepFragment(R.navigation.new_res_sport_graph))
                        else ->
                            findNavController().navigate(NewReservationFragmentDirections.actionNewReservationFragmentToStepFragment(R.navigation.new_res_from_service_graph))
                    }
                    eventOk.complete()
                }
            })

            reservationViewModel?.getOrganizationsState()?.observe(viewLifecycleOwner, Observer { eventOk ->
                if(eventOk.isPending()){
                    findNavController().navigate(NewReservationFragmentDirections.actionNewReservationFragmentToStepFragment(R.navigation.new_res_practitioner_lp_graph))
                    eventOk.complete()
                }
            })

            // Both card groups are always made visible here.
            requireView().findViewById<Group>(R.id.group_SSN).setVisibility(View.VISIBLE)
            requireView().findViewById<Group>(R.id.group_LP).setVisibility(View.VISIBLE)

            requireView().findViewById<TextView>(R.id.card_order_SSN).setOnSingleClickListener {
                //call fetch orders
                reservationViewModel?.setUseCase(NewReservationViewModel.UseCase.ORDERSSN)
                // Clears earlier order and practitioner choices before fetching, so the next steps
                // start empty.
                reservationViewModel?.setSelectedOrders(emptyList())
                reservationViewModel?.setSelectedPractitioner(null)
                // Uses an empty id if there is no UI view model or no selected user.
                reservationViewModel?.getOrders(uiViewModel?.peekSelectedUserId()?:"")
            }

            requireView().findViewById<TextView>(R.id.card_LA_SSN).setOnSingleClickListener {
                //call fetch srvices
                reservationViewModel?.setUseCase(NewReservationViewModel.UseCase.LA)
                reservationViewModel?.setSelectedService(emptyList())
                reservationViewModel?.setSelectedPractitioner(null)
                // LA and SP run the same reset and fetch and differ only in the code passed, while
                // sport passes LA's code plus extra positional filters.
                reservationViewModel?.getServices("01")
            }
            requireView().findViewById<TextView>(R.id.card_SP_SSN).setOnSingleClickListener {
                //call fetch srvices
                reservationViewModel?.setUseCase(NewReservationViewModel.UseCase.SP)
                reservationViewModel?.setSelectedService(emptyList())
                reservationViewModel?.setSelectedPractitioner(null)
                reservationViewModel?.getServices("03")
            }
            requireView().findViewById<TextView>(R.id.card_sport_SSN).setOnSingleClickListener {
                //call fetch srvices
                reservationViewModel?.setUseCase(NewReservationViewModel.UseCase.SPORT)
                reservationViewModel?.setSelectedService(emptyList())
                reservationViewModel?.setSelectedPractitioner(null)
                reservationViewModel?.getServices("01", null, null, "11", null)
            }

            requireView().findViewById<TextView>(R.id.card_service_LP).setOnSingleClickListener {
                reservationViewModel?.setUseCase(NewReservationViewModel.UseCase.LP_SERVICE)
                // Unlike the other cards, this one resets the temporary services, fetches nothing,
                // and navigates at once, so no observer is involved.
                reservationViewModel?.setSelectedTempService(emptyList())
                reservationViewModel?.setSelectedPractitioner(null)
                findNavController().navigate(NewReservationFragmentDirections.actionNewReservationFragmentToStepFragment(R.navigation.new_res_from_service_lp_graph))
            }
            requireView().findViewById<TextView>(R.id.card_pract_LP).setOnSingleClickListener {
                reservationViewModel?.setUseCase(NewReservationViewModel.UseCase.LP_PRACTITIONER)
                reservationViewModel?.setSelectedService(emptyList())
                reservationViewModel?.setSelectedPractitioner(null)
                // Falls back to a new empty Patient when no user is selected, so the call always
                // gets a non-null patient.
                reservationViewModel?.getOrganizations(uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient())
            }
        }
    }


    /**
     * Sets the toolbar title from a string resource.
     */
    override fun getToolbarTitle(): String {
       return getString(R.string.new_reservation_label)
    }
}
