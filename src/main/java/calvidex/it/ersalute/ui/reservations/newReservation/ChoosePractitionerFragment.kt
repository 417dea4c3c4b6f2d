/*
 * Shows one step of the new-reservation flow: a list of practitioners in which the user ticks
 * services, with each change pushed to a NewReservationViewModel scoped to the activity and shared
 * with the other steps. The practitioner list arrives through an observed event state. The next
 * button starts an availability search, and when the availability state turns pending the fragment
 * navigates to the next inner step. The view model must be obtained before the adapter callbacks
 * and observers are set up, because each of them reaches it through safe calls and does nothing
 * while it is null.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.adapters.PractitionerInfoAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Patient
import org.hl7.fhir.instance.model.Practitioner

class ChoosePractitionerFragment : InnerStep() {

    /**
     * Stays null when the fragment has no activity, which turns every view-model call below into a
     * no-op.
     */
    private var reservationViewModel : NewReservationViewModel? = null

    private var selectedPractitioner: Practitioner? = null

    private var adapter: PractitionerInfoAdapter =
        PractitionerInfoAdapter(emptyList())

    /**
     * Holds the ticked services; add and remove change this one list in place, and each change
     * hands it to the view model again.
     */
    private var selectedBasics: MutableList<Basic> = mutableListOf()

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?,
                               savedInstanceState: Bundle? ): View? = inflater.inflate( R.layout.fragment_new_reservation_cp, container, false )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            reservationViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(NewReservationViewModel::class.java)
        }

        // Starts empty on each view creation so that ticks from an earlier view do not carry over.
        selectedBasics = mutableListOf()

        // The first callback builds a Basic carrying only the service code, adds it or removes it
        // according to the selected flag, and records that practitioner. The second callback
        // clears every service and the practitioner.
        adapter = PractitionerInfoAdapter(listOf(), { _,res, practitioner ->

            val basic = Basic()
            basic.code = res.prestazione
            when(res.selected){
                true -> addServiceToSelection(basic)
                false -> removeServiceFromSelection(basic)
            }
            selectedPractitioner = practitioner
            reservationViewModel?.setSelectedPractitioner(selectedPractitioner)


        }, {

            resetServices()
            reservationViewModel?.setSelectedPractitioner(null)

        })

        view.findViewById<RecyclerView>(R.id.practitioner_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
        }

        view.findViewById<RecyclerView>(R.id.practitioner_list).adapter = adapter

        // Each event refreshes the list and the count headline, falling back to "selezionata" when
        // the organization has no name, then marks itself handled.
        reservationViewModel?.getPractitionerState()?.observe(viewLifecycleOwner, Observer { event ->
            adapter.updateDataset(event.value)
            val text = "${event.value.size} medici trovati nell' ausl "+(reservationViewModel?.getSelectedOrganization()?.value?.name ?: "selezionata")
            requireView().findViewById<TextView>(R.id.text_number_pract_found).text = text

            event.complete()
        })
        // Navigates only on a pending event, so a completed event delivered again to a new
        // observer does not navigate twice.
        reservationViewModel?.getAvailabilitiesState()?.observe(viewLifecycleOwner, Observer { event ->

            if (event.isPending()) {
                findInnerNavController()?.navigate(R.id.goToChooseAvail_P)
                event.complete()
            }
        })


        setNextButtonAction {
            // Uses an empty Patient when no user is selected; the results come back through the
            // availability observer above.
            reservationViewModel?.searchAvailabilities(uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient())
        }
        setPrevButtonAction {   }
        setNextButtonTitle(null)

        // The subtitle depends on whether the organization contains a Basic coded "11"
        reservationViewModel?.getSelectedOrganization()?.value?.let { org ->
            val isH = org.contained?.find {
                // A null code or coding makes the comparison false instead of throwing.
                it is Basic
                        && it.code?.coding?.map { it.code }?.contains("11") == true
            }
            if (isH != null)
                requireView().findViewById<TextView>(R.id.headline_subtitle).text = getString(R.string.subtitle_medic_multi_label)
            else
                requireView().findViewById<TextView>(R.id.headline_subtitle).text = getString(R.string.subtitle_medic_label)
        }
            ?: run {
                // With no selected organization the default subtitle is shown.
                requireView().findViewById<TextView>(R.id.headline_subtitle).text = getString(R.string.subtitle_medic_label)
            }
    }

    private fun addServiceToSelection(res: Basic) {
        selectedBasics.add(res)
        reservationViewModel?.setSelectedService(selectedBasics)
    }

    private fun removeServiceFromSelection(res: Basic) {
        // Matches by deep equality because the callback passes a freshly built Basic, not the
        // instance stored in the list; only the first match is removed.
        selectedBasics.find { it.code.equalsDeep(res.code) }?.let {
            selectedBasics.remove(it)
        }
        reservationViewModel?.setSelectedService(selectedBasics)
    }

    private fun resetServices(){
        // Uses a new list instead of clearing, so the list handed over earlier keeps its contents.
        selectedBasics = mutableListOf()
        reservationViewModel?.setSelectedService(selectedBasics)
    }

    override fun getToolbarTitle(): String {

        // Both LP use cases share one title, and a null or unlisted use case falls back to the
        // string resource.
        return when(reservationViewModel?.getUseCase()){
            NewReservationViewModel.UseCase.SPORT -> "Nuova prenotazione di medicina sportiva"
            NewReservationViewModel.UseCase.LP_PRACTITIONER ->"Nuova prenotazione in LP"
            NewReservationViewModel.UseCase.LP_SERVICE ->"Nuova prenotazione in LP"
            NewReservationViewModel.UseCase.LA ->"Nuova prenotazione in libero accesso"
            else -> getString(R.string.new_reservation_label)
        }
    }
}
