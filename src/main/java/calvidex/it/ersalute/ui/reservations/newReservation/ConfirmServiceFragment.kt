/*
 * Shows the services held temporarily in the activity-scoped NewReservationViewModel as a
 * checkable list and collects the ones the user ticks. On Next it stores the ticked services and
 * asks for organizations for the selected user. When the organizations state turns pending, the
 * fragment moves to the organization-choice step.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.FHIRBundle.FHIREntry
import calvidex.it.ersalute.ui.adapters.FHIREntryAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Patient

class ConfirmServiceFragment : InnerStep() {

    private var reservationViewModel: NewReservationViewModel? = null

    private var adapter =
        FHIREntryAdapter(
            listOf()
        )

    /**
     * Ticked services in the order they were ticked; after onViewCreated resets it, only the
     * adapter's toggle callback fills it.
     */
    private var selectedBasics = mutableListOf<Basic>()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        activity?.let {
            reservationViewModel = ViewModelProviders.of(it, AndroidViewModelFactory())
                .get(NewReservationViewModel::class.java)
        }
        // Copied here so that onViewCreated can build the list; with no activity or nothing peeked
        // it stays empty and the list shows no rows.
        selectedBasics = reservationViewModel?.peekSelectedTempService()?.toMutableList() ?: mutableListOf()

        return inflater.inflate(R.layout.fragment_new_reservation_confs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = FHIREntryAdapter(
            ArrayList<FHIREntry>().apply {
                selectedBasics.forEach {
                    add(FHIREntry(it))
                }
            },
            false,
            true
        ) { _, resBundle ->

            val res = resBundle.resource as Basic
            // The entry's selected flag decides whether its resource joins or leaves the
            // selection.
            if (resBundle.selected)
                addServiceToSelection(res)
            else
                removeServiceFromSelection(res)

        }

        requireView().findViewById<RecyclerView>(R.id.service_list).adapter = adapter
        // The list still shows the peeked services, but the selection starts empty and the view
        // model's stored selection is cleared, so only services ticked on this visit reach Next.
        selectedBasics = mutableListOf()
        reservationViewModel?.setSelectedService(listOf())

        reservationViewModel?.getOrganizationsState()?.observe(viewLifecycleOwner, Observer {
            if (it.isPending()) {
                findInnerNavController()?.navigate(R.id.goToChooseOrg_S)
                // Marking the state complete stops the same pending state from triggering
                // navigation again when the observer fires later.
                it.complete()
            }
        })
        //manage the service list
        requireView().findViewById<RecyclerView>(R.id.service_list).apply {
            // use a linear layout manager
            this.layoutManager = LinearLayoutManager(context!!)
            // specify an adapter
            adapter = this@ConfirmServiceFragment.adapter
        }

        setNextButtonAction {
            // With nothing ticked, Next does nothing; otherwise the organization request below
            // changes the state that the observer above reacts to, and a blank Patient is sent
            // when no user is selected.
            if (selectedBasics.isNotEmpty()) {
                reservationViewModel?.setSelectedService(selectedBasics)
                reservationViewModel?.getOrganizations(uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient())
            }
        }
        // Previous does nothing on this step.
        setPrevButtonAction {}
        setNextButtonTitle(null)

        view.findViewById<TextView>(R.id.button_add).setOnClickListener {
            findInnerNavController()?.navigate(R.id.goToStep1_5)
        }
    }

    private fun addServiceToSelection(res: Basic) {
        this.selectedBasics.add(res)
    }

    private fun removeServiceFromSelection(res: Basic) {
        // Removes only the first element equal to res, and does nothing if none is found.
        this.selectedBasics.remove(res)
    }

    override fun getToolbarTitle() = "Nuova prenotazione in LP"
}
