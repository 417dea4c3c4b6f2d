/*
 * Shows the available slots for the chosen organization and date, lets the user pick several of
 * them, and checks the picks before moving on to the contact step. onViewCreated gets the
 * activity-scoped NewReservationViewModel and builds an AvailabilitiesInfoAdapter. The adapter's
 * callbacks write the chosen organization, location, date and picks back to the view model and
 * start new searches. An observer on the availabilities state then refills the adapter.
 * selectedAvails holds this step's picks and is sent to the view model after every change, and the
 * next button checks the picks against the selected orders and then navigates according to the use
 * case.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.ui.adapters.AvailabilitiesInfoAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Patient

class ChooseAvailFragment : InnerStep() {
    /**
     * Because the activity is the owner, the other steps of the reservation share this instance.
     * It stays null until onViewCreated runs with an activity attached.
     */
    private var reservationViewModel: NewReservationViewModel? = null

    /**
     * Set by the adapter's makerSelected callback and passed to every availability search. It
     * stays null until the user picks a location.
     */
    private var selectedLocation: Location? = null
    /**
     * An empty placeholder, so the field can be used before onViewCreated replaces it with the
     * configured adapter.
     */
    private var adapter: AvailabilitiesInfoAdapter =
        AvailabilitiesInfoAdapter(Date(), listOf(), listOf(), listOf())
    /**
     * Picks made in this step. When the date changes it is replaced by a new list, and the current
     * list object is the one given to setSelectedEncounters.
     */
    private var selectedAvails = mutableListOf<AvailabilitiesInfos>()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_new_reservation_avail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no activity attached, none of the view model, adapter or observer is set up, so the
        // list keeps the empty placeholder adapter.
        activity?.let {activity ->
            reservationViewModel =
                ViewModelProvider(
                    activity,
                    AndroidViewModelFactory()
                ).get(NewReservationViewModel::class.java)

            // Organizations list
            val organizations: MutableList<Organization> =
                reservationViewModel?.peekOrganizationsState()?.toMutableList()
                    ?: mutableListOf()
            val l = reservationViewModel?.getLocationsForFilter() ?: mutableListOf()

            // Move the selected organization first
            val selectedOrg = reservationViewModel?.getSelectedOrganization()?.value
            // Organizations are matched by name, so if two share the selected name only the first
            // is moved. With no selection, selectedOrg?.name is null and would match an
            // organization whose name is null.
            val foundOrganization: Organization? = organizations.firstOrNull { it.name == selectedOrg?.name }
            if (foundOrganization != null) {
                organizations.remove(foundOrganization)
                // For example, [A, B, C] with B selected becomes [B, A, C].
                organizations.add(0, foundOrganization)
            }
            // The last constructor flag is true only for the SPORT2 use case. Every callback gets
            // the adapter as its first argument and ignores it.
            adapter =
                AvailabilitiesInfoAdapter(
                    Date(),
                    listOf(),
                    organizations,
                    l,
                    reservationViewModel?.getUseCase() == NewReservationViewModel.UseCase.SPORT2,
                    selectOnClick = { _: AvailabilitiesInfoAdapter, disp: AvailabilitiesInfos ->
                        // Add it to or remove it from the selected list
                        if (disp.selected) this.addAvailToSelection(disp)
                        else this.removeAvailFromSelection(disp)
                    },
                    locationSelected = { _: AvailabilitiesInfoAdapter, o: Organization ->
                        reservationViewModel?.setSelectedOrganization(o)

                        // Search avails
                        reservationViewModel?.searchAvailabilities(
                            uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient(),
                            selectedLocation
                        )
                    },
                    makerSelected = { _: AvailabilitiesInfoAdapter, location: Location ->
                        selectedLocation = location
                    },
                    dateSelected = { _: AvailabilitiesInfoAdapter, s: Date ->
                        // Reset selected services
                        selectedAvails = mutableListOf()
                        reservationViewModel?.setSelectedEncounters(selectedAvails)

                        //Update Date
                        reservationViewModel?.setSelectedDate(s)

                        // Search avails
                       reservationViewModel?.searchAvailabilities(
                            uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient(),
                            selectedLocation
                        )
                    }
                )
            // The RecyclerView is looked up twice, once for the layout manager and once for the
            // adapter.
            view.findViewById<RecyclerView>(R.id.availabilities_list).layoutManager =
                LinearLayoutManager(
                activity)
            view.findViewById<RecyclerView>(R.id.availabilities_list).adapter = this.adapter

            // Check every event from availabilitiesState
            reservationViewModel?.getAvailabilitiesState()?.observe(viewLifecycleOwner) { s ->
                val locations = reservationViewModel?.getLocationsForFilter() ?: mutableListOf()
                // The results are copied into a new list so that an empty AvailabilitiesInfos can
                // be put at index 0 without changing the state's own list. The adapter receives
                // this blank entry ahead of the results.
                val availabilities: MutableList<AvailabilitiesInfos> = mutableListOf()
                availabilities.addAll(s.value)
                availabilities.add(0, AvailabilitiesInfos())

                // Selected date, or today
                val selectedDate = reservationViewModel?.getSelectedDate()?.value ?: Date()

                // Init dataset
                this.adapter.updateDatasetFromNetwork(
                    availabilities,
                    locations,selectedDate
                )
                // Called only after the adapter has received the new dataset.
                s.complete()
            }
        }

        setNextButtonAction {

            // Check if any availability cover any diagnostic order required
            val availabilityCodings = arrayListOf<Coding>()
            // Adds one coding for each diagnostic order of each selected order. If an order has no
            // coding for that system, an empty Coding is added instead, so the list size equals
            // the number of diagnostic orders.
            reservationViewModel?.getSelectedOrders()?.value?.forEach {
                it.getDiagnosticOrders().forEach { x ->
                    val coding = x.code?.coding?.firstOrNull { c ->
                        c.system == "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione"
                    } ?: Coding()
                    availabilityCodings.add(coding)
                }
            }

            val codings = arrayListOf<Coding>()
            val distinctCodings = arrayListOf<Coding>()
            var ok = true
            // Any two selected services with the same display text set ok to false. For example,
            // picks covering X, Y and X give codings of size 3 and distinctCodings of size 2.
            selectedAvails.forEach { s->
                s.getRawListServices().filterNotNull().forEach {x ->
                    codings.add(x)
                    val found = distinctCodings.find { it.display == x.display }
                    if(found == null)
                    {
                        distinctCodings.add(x)
                    }
                    else ok =false
                }
            }
            // Only ORDERSSN also requires the counts to match. For example, 2 diagnostic orders
            // need exactly 2 services with different display texts across the picks. Other use
            // cases fail only on duplicate display texts.
            when(reservationViewModel?.getUseCase())
            {
                NewReservationViewModel.UseCase.ORDERSSN ->{
                    ok = ok &&
                            distinctCodings.size == codings.size &&
                            distinctCodings.size == availabilityCodings.size
                }
                else -> {
                }
            }
            // If the check fails, a dialog appears and the user stays on this step. If it passes
            // with no picks, nothing happens.
            if (!ok)
            {
                AlertDialog.Builder(view.context)
                    .setMessage(getString(R.string.error_availabilities))
                    .setPositiveButton("Ok") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            } else if (this.selectedAvails.isNotEmpty()) {
                // Each use case has its own action to the contact step. Use cases other than
                // ORDERSSN and LP_PRACTITIONER share the _S action.
                when(reservationViewModel?.getUseCase())
                {
                    NewReservationViewModel.UseCase.ORDERSSN ->{
                        findInnerNavController()?.navigate(
                            R.id.goToSelectContact_O
                        )
                    }

                    NewReservationViewModel.UseCase.LP_PRACTITIONER ->
                    {
                        findInnerNavController()?.navigate(
                            R.id.goToSelectContact_P
                        )
                    }

                    else -> {
                        findInnerNavController()?.navigate(
                            R.id.goToSelectContact_S
                        )
                    }
                }
            }
        }

        // The previous button is given an action that does nothing.
        setPrevButtonAction {
        }
        setNextButtonTitle(null)
    }


    /**
     * After each change the whole list is sent to the view model, so the view model always sees
     * the current picks.
     */
    private fun addAvailToSelection(res: AvailabilitiesInfos) {
        selectedAvails.add(res)
        reservationViewModel?.setSelectedEncounters(selectedAvails)
    }

    /**
     * remove drops only the first entry equal to res. If res is not in the list, the list is
     * unchanged but is still sent again.
     */
    private fun removeAvailFromSelection(res: AvailabilitiesInfos) {
        selectedAvails.remove(res)
        reservationViewModel?.setSelectedEncounters(selectedAvails)
    }
    /**
     * The view model is only set in onViewCreated. A missing view model or use case, or a use case
     * with no title of its own, falls back to the generic label.
     */
    override fun getToolbarTitle(): String
        = reservationViewModel?.getUseCase()
            ?.let { useCase ->
                when (useCase) {
                    NewReservationViewModel.UseCase.SPORT -> "Nuova prenotazione di medicina sportiva"
                    NewReservationViewModel.UseCase.LP_SERVICE,
                    NewReservationViewModel.UseCase.LP_PRACTITIONER -> "Nuova prenotazione in LP"
                    NewReservationViewModel.UseCase.LA -> "Nuova prenotazione in libero accesso"
                    NewReservationViewModel.UseCase.SP -> "Nuova prenotazione di sanità pubblica"
                    else -> null
                }

            } ?: getString(R.string.new_reservation_label)
}
