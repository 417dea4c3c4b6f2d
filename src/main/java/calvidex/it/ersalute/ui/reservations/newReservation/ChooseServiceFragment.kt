/*
 * Shows one step of a new-reservation flow: a list of FHIR services, whose chosen items are
 * recorded in a NewReservationViewModel shared with the activity. The use case picks the
 * behaviour. LP_SERVICE searches remotely and lets several services be picked into a temporary
 * selection. SP, SPORT and SPORT2 load a list once and filter it locally by display text. Every
 * other case shows the list with no search. Each selection change is kept in selectedBasics and
 * pushed to the view model. Next then either goes to a confirm screen (LP_SERVICE) or requests
 * organizations, and the pending organizations state moves on to the organization step.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.ui.adapters.FHIREntryAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Patient

class ChooseServiceFragment : InnerStep() {

    /**
     * Obtained from the activity scope in onCreateView, so other fragments of the same activity
     * get the same instance; if the fragment has no activity it stays null and every ?. call below
     * does nothing.
     */
    private var reservationViewModel: NewReservationViewModel? = null

    /**
     * Starts empty so the list and the count text set up at the end of onViewCreated show zero
     * items; each observer replaces the whole adapter rather than updating it.
     */
    private var adapter: FHIREntryAdapter = FHIREntryAdapter(listOf())
    /**
     * The source list for the local search; only the SP/SPORT/SPORT2 branch fills it, so in other
     * use cases it stays empty.
     */
    private var unfilteredListOfServices: List<FHIRBundle.FHIREntry> = listOf()

    /**
     * Holds several services in LP_SERVICE and at most one otherwise, because single-choice
     * callbacks replace it with a new one-element list.
     */
    private var selectedBasics = mutableListOf<Basic>()

    /**
     * LP_PRACTITIONER and LP_SERVICE share one title; SPORT2, any other case and a null view model
     * fall back to the string resource.
     */
    override fun getToolbarTitle(): String
        =
            when (reservationViewModel?.getUseCase()) {
                NewReservationViewModel.UseCase.LA -> { "Nuova prenotazione in libero accesso" }
                NewReservationViewModel.UseCase.LP_PRACTITIONER, NewReservationViewModel.UseCase.LP_SERVICE -> { "Nuova prenotazione in LP" }
                NewReservationViewModel.UseCase.SP -> { "Nuova prenotazione di sanità pubblica" }
                NewReservationViewModel.UseCase.SPORT -> { "Nuova prenotazione di medicina sportiva" }
                else -> { getString(R.string.new_reservation_label) }
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        activity?.let {
            reservationViewModel =
                ViewModelProvider(
                    it,
                    AndroidViewModelFactory()
                ).get(NewReservationViewModel::class.java)
        }

        // toMutableList makes a new list, so later add/remove calls change this fragment's copy;
        // with no stored temp selection or no view model it starts empty.
        selectedBasics = reservationViewModel?.peekSelectedTempService()?.toMutableList() ?: mutableListOf<Basic>()

        return inflater.inflate(R.layout.fragment_new_reservation_cs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        when(reservationViewModel?.getUseCase()) {
            NewReservationViewModel.UseCase.LP_SERVICE -> {

                requireView().findViewById<Group>(R.id.group_search).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.search_services).setOnSingleClickListener {
                    // Sends the text currently typed in edit_service as the search query each time
                    // the search icon is tapped; the other arguments are fixed.
                    reservationViewModel?.getServices("02", requireView().findViewById<EditText>(R.id.edit_service).text.toString(), null, "2", null)
                }

                // The adapter and count are rebuilt only while state.isPending() holds, and
                // state.complete() is called afterwards.
                reservationViewModel?.getServicesState()?.observe(viewLifecycleOwner, Observer { state ->
                    if (state.isPending()) {
                        // Multi-select adapter: the callback adds or removes the tapped resource
                        // depending on its selected flag, and casts it to Basic.
                        adapter = FHIREntryAdapter(state.value.getEntries(), isMulti = true) { _, res ->
                            if (res.selected) {
                                addServiceToSelection(res.resource as Basic)
                            } else {
                                removeServiceFromSelection(res.resource as Basic)
                            }
                        }
                        requireView().findViewById<RecyclerView>(R.id.service_list).adapter = adapter
                        requireView().findViewById<TextView>(R.id.description_list).text = getString(R.string.items_list_found_label, adapter.itemCount)
                        state.complete()
                    }
                })

            }
            NewReservationViewModel.UseCase.SP ,
            NewReservationViewModel.UseCase.SPORT ,
            NewReservationViewModel.UseCase.SPORT2 -> {
                requireView().findViewById<Group>(R.id.group_search).visibility = View.VISIBLE

                // This observer has no isPending check, so every emission rebuilds the adapter and
                // re-binds the search icon to the newest state.
                reservationViewModel?.getServicesState()?.observe(viewLifecycleOwner, Observer { state ->
                    unfilteredListOfServices = state.value.getEntries()
                    adapter = FHIREntryAdapter(state.value.getEntries()) { _, res ->
                        selectedBasics = mutableListOf(res.resource as Basic)
                        reservationViewModel?.setSelectedService(selectedBasics)
                    }
                    requireView().findViewById<RecyclerView>(R.id.service_list).adapter = adapter

                    requireView().findViewById<TextView>(R.id.description_list).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.description_list).text = getString(R.string.items_list_found_label, adapter.itemCount)
                    // Clears every entry's selected flag and empties the stored selection before
                    // filtering, so a service hidden by the new filter cannot stay chosen.
                    requireView().findViewById<ImageView>(R.id.search_services).setOnSingleClickListener {
                        state.value.getEntries().forEach { entry -> entry.selected = false }
                        selectedBasics = mutableListOf()
                        reservationViewModel?.setSelectedService(selectedBasics)

                        // keep the services whose first coding display contains the searched text
                        val filteredServices = unfilteredListOfServices.filter { entry ->
                            entry.resource is Basic &&
                                (entry.resource as Basic).code.coding?.firstOrNull()?.display
                                    ?.contains(requireView().findViewById<EditText>(R.id.edit_service).text.toString(), true) == true
                        }

                        if (filteredServices.isEmpty()) {
                            // An empty result shows a single blank entry flagged isEmptyState with
                            // a no-op callback, and hides the count text after setting it to zero.
                            adapter = FHIREntryAdapter(listOf(FHIRBundle.FHIREntry()), isEmptyState = true) { _, _ -> }
                            requireView().findViewById<TextView>(R.id.description_list).visibility = View.INVISIBLE
                            requireView().findViewById<TextView>(R.id.description_list).text = getString(R.string.items_list_found_label, 0)
                        } else {
                            adapter = FHIREntryAdapter(filteredServices) { _, res ->
                                selectedBasics = mutableListOf(res.resource as Basic)
                                reservationViewModel?.setSelectedService(selectedBasics)
                            }
                            requireView().findViewById<TextView>(R.id.description_list).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.description_list).text = getString(R.string.items_list_found_label, adapter.itemCount)
                        }
                        requireView().findViewById<RecyclerView>(R.id.service_list).adapter = adapter
                    }
                    state.complete()

                    // Restores an earlier choice: find and indexOfFirst both take the first
                    // selected entry, so the list scrolls to it and it becomes the only selected
                    // service.
                    val preSelectedService = state.value.getEntries().find { it.selected }?.resource as? Basic
                    if (preSelectedService != null){
                        // scroll to position
                        val index = state.value.getEntries().indexOfFirst { it.selected }
                        requireView().findViewById<RecyclerView>(R.id.service_list).scrollToPosition(index)

                        selectedBasics = mutableListOf(preSelectedService)
                        reservationViewModel?.setSelectedService(selectedBasics)
                    }
                })

                // A pending vaccine request fills the search box with "covid" and clicks the
                // search icon, which runs the local filter bound above; complete() is called
                // first.
                uiViewModel?.vaccineRequestState?.observe(viewLifecycleOwner, Observer { state ->
                    if (state.isPending()) {
                        state.complete()
                        requireView().findViewById<EditText>(R.id.edit_service).setText("covid")
                        requireView().findViewById<ImageView>(R.id.search_services).performClick()
                    }
                })
            }
            else -> {
                // Only the search group is hidden here; the list, the selection handling and the
                // restore step match the single-choice branch above.
                requireView().findViewById<Group>(R.id.group_search).visibility = View.GONE

                reservationViewModel?.getServicesState()?.observe(viewLifecycleOwner, Observer { state ->
                    adapter =
                        FHIREntryAdapter(
                            state.value.getEntries()
                        ) { _, res ->
                            selectedBasics = mutableListOf(res.resource as Basic)
                            reservationViewModel?.setSelectedService(selectedBasics)
                        }
                    requireView().findViewById<RecyclerView>(R.id.service_list).adapter = adapter
                    requireView().findViewById<TextView>(R.id.description_list).text =
                        getString(R.string.items_list_found_label, adapter.itemCount)
                    state.complete()

                    val preSelectedService = state.value.getEntries().find { it.selected }?.resource as? Basic
                    if (preSelectedService != null){
                        // scroll to position
                        val index = state.value.getEntries().indexOfFirst { it.selected }
                        requireView().findViewById<RecyclerView>(R.id.service_list).scrollToPosition(index)

                        selectedBasics = mutableListOf(preSelectedService)
                        reservationViewModel?.setSelectedService(selectedBasics)
                    }

                })
            }
        }

        // Registered for every use case; a pending organizations state, which follows the
        // getOrganizations call in the Next action, navigates the inner nav controller to the
        // organization step.
        reservationViewModel?.getOrganizationsState()?.observe(viewLifecycleOwner, Observer { state ->
            if (state.isPending()) {
                findInnerNavController()?.navigate(R.id.goToChooseOrg_S)
                state.complete()
            }
        })

        // The layout manager is set once here, while the observers above only swap adapters; the
        // current adapter and its count are also shown straight away.
        requireView().findViewById<RecyclerView>(R.id.service_list).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.service_list).adapter = adapter
        requireView().findViewById<TextView>(R.id.description_list).text =
            getString(R.string.items_list_found_label, adapter.itemCount)

        // Next does nothing while nothing is selected. LP_SERVICE stores the selection as
        // temporary and navigates with the fragment's own nav controller. Other cases request
        // organizations for the selected user, or for a new empty Patient when there is none.
        setNextButtonAction {

            if (selectedBasics.isNotEmpty()) {
                if (reservationViewModel?.getUseCase() == NewReservationViewModel.UseCase.LP_SERVICE) {
                    reservationViewModel?.setSelectedTempService(selectedBasics)
                    findNavController().navigate(R.id.goToConfirmService)
                } else {
                    val loggedUser =
                        uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient()
                    reservationViewModel?.getOrganizations(loggedUser)
                }
            }
        }

        setPrevButtonAction(null)
        setNextButtonTitle(null)

        // Sets the subtitle text for SP, LP_SERVICE, LA and SPORT; LP_PRACTITIONER, SPORT2 and any
        // other case hide the subtitle instead.
        when(reservationViewModel?.getUseCase()) {
            NewReservationViewModel.UseCase.SP,
            NewReservationViewModel.UseCase.LP_SERVICE -> {
                requireView().findViewById<TextView>(R.id.headline_subtitle).text =
                    getString(R.string.inserisci_la_prestazione)
            }
            NewReservationViewModel.UseCase.LA -> {
                requireView().findViewById<TextView>(R.id.headline_subtitle).text =
                    getString(R.string.select_the_service_label)
            }
            NewReservationViewModel.UseCase.SPORT -> {
                requireView().findViewById<TextView>(R.id.headline_subtitle).text =
                    getString(R.string.subheading_sport)
            }
            else -> {
                requireView().findViewById<TextView>(R.id.headline_subtitle).visibility = View.GONE
            }
        }
    }

    /**
     * Called from the LP_SERVICE multi-select callback; it passes the fragment's own list instance
     * to the view model after each change.
     */
    private fun addServiceToSelection(res: Basic) {
        this.selectedBasics.add(res)
        reservationViewModel?.setSelectedTempService(this.selectedBasics)
    }

    /**
     * MutableList.remove drops only the first matching element and does nothing if the resource is
     * absent; the temporary selection is updated either way.
     */
    private fun removeServiceFromSelection(res: Basic) {
        this.selectedBasics.remove(res)
        reservationViewModel?.setSelectedTempService(this.selectedBasics)
    }
}
