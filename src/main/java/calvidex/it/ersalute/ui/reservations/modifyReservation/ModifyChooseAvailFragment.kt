/*
 * Runs the step of the reservation-change flow where the user picks availability slots. When the
 * view is created, it gets the ModifyReservationViewModel shared through the activity and builds
 * the adapter with organizations and locations. It then refreshes the list each time
 * availabilitiesState emits. The adapter callbacks keep selectedAvails in step with the view model
 * and run the availability search again when the organization or date changes. The next button
 * checks the services of the selected slots before it moves on to contact selection or shows an
 * error dialog.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.OrderInfos
import calvidex.it.ersalute.ui.adapters.AvailabilitiesInfoAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import java.util.Date

import kotlinx.android.synthetic.main.fragment_new_reservation_avail.*

import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Patient

class ModifyChooseAvailFragment : InnerStep() {

    /**
     * Scoped to the activity, so other steps see the same instance. It stays null when there is no
     * activity, which is why each later use is null-safe.
     */
    private var reservationViewModel: ModifyReservationViewModel? = null
    /**
     * Never assigned in this class, so every search below passes null as the location.
     */
    private var selectedLocation: Location? = null

    /**
     * Uses empty lists so the property is non-null before onViewCreated replaces it with the real
     * adapter.
     */
    private var adapter: AvailabilitiesInfoAdapter =
        AvailabilitiesInfoAdapter(Date(), listOf(), listOf(), listOf())

    /**
     * Holds the rows the user has checked. Each change is pushed to the view model through
     * setSelectedEncounters.
     */
    private var selectedAvails: MutableList<AvailabilitiesInfos> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_reservation_avail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            reservationViewModel =
                ViewModelProviders.of(it, AndroidViewModelFactory())
                    .get(ModifyReservationViewModel::class.java)

            // Declared var because the else branch may replace it with a list of one organization.
            var tmpOrgs: MutableList<Organization> =
                reservationViewModel?.peekOrganizationsState()?.toMutableList() ?: mutableListOf()

            val tmpLocs: List<Location> = reservationViewModel?.getLocationsForFilter() ?: mutableListOf()

            if (reservationViewModel?.isOrganizationChangeDisabled() != true) {
                // Move the currently selected organization to the top of the list
                val selectedName = reservationViewModel?.getSelectedOrganization()?.value?.name
                // For example, [A, B, C] with B selected becomes [B, A, C]. If no name matches,
                // the order stays as it is.
                tmpOrgs.find { f -> f.name == selectedName }?.let { org ->
                    tmpOrgs.remove(org)
                    tmpOrgs.add(0, org)
                }
            } else {
                // Organization is fixed: only the one of the current reservation is offered
                tmpOrgs = reservationViewModel?.getAvailabilityInfos()?.let { ai ->
                    ai.azienda?.let {
                        // If there is no availability info or its azienda is null, the elvis
                        // operator keeps the full list.
                        mutableListOf(it)
                    }
                } ?: tmpOrgs
            }

            val orgDisabled = reservationViewModel?.isOrganizationChangeDisabled() == true

            adapter = AvailabilitiesInfoAdapter(
                Date(),
                listOf(),
                tmpOrgs,
                tmpLocs,
                false,
                orgDisabled,
                false,
                { _, disp: AvailabilitiesInfos ->
                    if (disp.selected) {
                        // The row's selected flag decides whether it enters or leaves
                        // selectedAvails.
                        addAvailToSelection(disp)
                    } else {
                        removeAvailFromSelection(disp)
                    }
                },
                { _, res: Organization ->
                    reservationViewModel?.setSelectedOrganization(res)
                    // Changing the organization runs the search again for the selected user, or
                    // for an empty Patient when there is none.
                    reservationViewModel?.searchAvailabilities(uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient(),
                        selectedLocation)
                },
                { _, _ ->
                },
                { _, res: Date ->
                    selectedAvails = mutableListOf()
                    reservationViewModel?.setSelectedEncounters(selectedAvails)
                    reservationViewModel?.setSelectedDate(res)
                    reservationViewModel?.searchAvailabilities(
                        uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient(),
                        selectedLocation)
                })
            availabilities_list.layoutManager = LinearLayoutManager(activity)
            availabilities_list.adapter = adapter

            reservationViewModel?.availabilitiesState?.observe(
                viewLifecycleOwner,
                Observer<Event<List<AvailabilitiesInfos>>> {

                    val tmpLocations = reservationViewModel?.getLocationsForFilter() ?: mutableListOf()

                    // Copied to a mutable list so a row can be inserted without touching the
                    // event's list.
                    val listTmp = it.value.toMutableList()

                    // An empty AvailabilitiesInfos is inserted at index 0, so the adapter always
                    // gets it as its first row.
                    listTmp.add(0, AvailabilitiesInfos())

                    adapter.updateDatasetFromNetwork(listTmp,
                        tmpLocations,
                        reservationViewModel?.getSelectedDate()?.value ?: Date())

                    it.complete()
                })
        }

        setNextButtonAction {

            val ordersServices = mutableListOf<Coding>()

            reservationViewModel?.getSelectedOrders()?.value?.forEach { order: OrderInfos ->
                order.getDiagnosticOrders().forEach { diagnosticOrder ->
                    val coding = diagnosticOrder.code?.coding?.firstOrNull {
                        // Only codings from this system are kept. A diagnostic order without one
                        // adds an empty Coding, so ordersServices has one entry per diagnostic
                        // order.
                        it.system == "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione"
                    } ?: Coding()

                    ordersServices.add(coding)
                }
            }

            val allServices = mutableListOf<Coding>()
            val uniqueServices = mutableListOf<Coding>()

            var canGoNext = true

            selectedAvails.forEach { avl ->
                avl.getRawListServices().filterNotNull().forEach { cod ->
                    allServices.add(cod)
                    // Duplicates are matched on display text only.
                    val find = uniqueServices.find { find ->
                        find.display == cod.display
                    }
                    if (find == null) {
                        uniqueServices.add(cod)
                    } else {
                        // A service that appears twice across the chosen slots blocks navigation
                        // in every use case. For example, slots offering [X] and [X, Y] give
                        // allServices 3 and uniqueServices 2.
                        canGoNext = false
                    }
                }
            }

        // The comparison against the orders applies only in the ORDERSSN use case.
        if (reservationViewModel?.useCase == ModifyReservationViewModel.UseCase.ORDERSSN) {

            val availabilityInfos = reservationViewModel?.getAvailabilityInfos()

            availabilityInfos?.let { eventInfos ->

                when (eventInfos.getChannelType()) {

                    // Online reservations must cover exactly the services of the orders, without duplicates
                    "ONLINE" -> {
                        // Only the sizes are compared, not the codes. For example, orders with X
                        // and Y and slots offering only X give 1 against 2, which blocks
                        // navigation.
                        if (!canGoNext || allServices.size != uniqueServices.size || uniqueServices.size != ordersServices.size) {
                            canGoNext = false
                        }
                    }
                }
            }
        }

        when (canGoNext) {
            true ->
                if (selectedAvails.isNotEmpty()) {
                    findInnerNavController()?.navigate(ModifyChooseAvailFragmentDirections.goToSelectContactO())
                }
            false ->
                AlertDialog.Builder(view.context)
                    .setMessage(getString(R.string.error_availabilities))
                    .setPositiveButton("Ok") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
        }
    }

        // Left empty, so the back button runs no extra action in this step.
        setPrevButtonAction {

        }

        setNextButtonTitle(null)
    }

    private fun addAvailToSelection(res: AvailabilitiesInfos) {
        // Passes the fragment's own list object, so the view model gets the same instance until a
        // date change replaces it.
        selectedAvails.add(res)
        reservationViewModel?.setSelectedEncounters(selectedAvails)
    }

    private fun removeAvailFromSelection(res: AvailabilitiesInfos) {
        selectedAvails.remove(res)
        reservationViewModel?.setSelectedEncounters(selectedAvails)
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.change_label)
    }
}
