/*
 * Lets the user choose the organization and date for a reservation being modified, then starts the
 * availability search. The fragment shares the activity-scoped ModifyReservationViewModel with the
 * other steps of the flow. It writes the chosen organization and date into that model, either from
 * a single fixed organization or from an observed list. The Next button calls
 * searchAvailabilities, and the observer on availabilitiesState moves on to the availability
 * screen once that state reports pending. The subtitle, headline and sport-only fields are filled
 * from the model's selected orders and use case.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.ui.adapters.ERSpinnerAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.fragment.findNavController

import java.util.Calendar
import java.util.Date

import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Patient

class ModifyChooseOrganizationFragment : InnerStep() {
    /**
     * Stays null when the fragment has no activity at view creation, so every use goes through a
     * safe call.
     */
    var viewModel: ModifyReservationViewModel? = null
    /**
     * Built again on each view creation; which constructor is used depends on the API level below.
     */
    private var picker: DatePickerDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_reservation_org, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null) {
            // Scoping the provider to the activity gives the same ModifyReservationViewModel
            // instance that the sibling steps in the same activity use.
            viewModel = ViewModelProvider(
                activity as ViewModelStoreOwner,
                AndroidViewModelFactory()
            ).get(ModifyReservationViewModel::class.java)
            // Called on every view creation, before the date label is filled with today's date
            // further down.
            viewModel?.apply {
                resetSelectedDate()
            }
            // Each order recap is prefixed with a newline, so two orders give "\nA\nB" and the
            // text starts with a line break; an empty list leaves the subtitle empty.
            viewModel?.getSelectedOrders()?.observe(viewLifecycleOwner) { ordersList ->
                var description = ""
                for (order in ordersList) {
                    val orderDescription = order.getOrderRecap()
                    description += "\n" + orderDescription
                }
                requireView().findViewById<TextView>(R.id.headline_subtitle).text = description
            }

            // In the disabled case the spinner holds just one entry, the availability info's
            // azienda, which is selected in the model directly; the spinner is then disabled and
            // dimmed.
            if (viewModel?.isOrganizationChangeDisabled() == true) {
                val data = FHIRBundle.FHIREntry(viewModel?.getAvailabilityInfos()?.azienda)
                viewModel?.getAvailabilityInfos()?.azienda?.let {
                    viewModel?.setSelectedOrganization(it)
                }
                requireView().findViewById<Spinner>(R.id.text_edit_org).adapter = ERSpinnerAdapter(listOf(data), activity as Context)
                // The selection listener is attached 500 ms after the adapter is set; selections
                // before then do not reach the model, which already holds the organization set
                // just above.
                requireView().findViewById<Spinner>(R.id.text_edit_org)
                    .postDelayed({
                        requireView().findViewById<Spinner>(R.id.text_edit_org)?.onItemSelectedListener = object :
                            AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                // The adapter item is cast to FHIREntry and its resource to
                                // Organization; anything else throws ClassCastException.
                                val organization =
                                    ((parent?.adapter as ERSpinnerAdapter).getItem(position) as FHIRBundle.FHIREntry)
                                        .resource as Organization
                                viewModel?.setSelectedOrganization(organization)
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {}
                        }
                    }, 500)
                requireView().findViewById<Spinner>(R.id.text_edit_org).apply {
                    isEnabled = false
                    alpha = 0.5f
                }
            } else {
                // Only entries whose resource is an Organization are kept. The one whose name
                // equals the availability info's organization is moved to the front and selected;
                // if several share that name, only the last one is kept.
                viewModel?.modifyReservationOrganizationsState?.observe(viewLifecycleOwner) {
                    var uniqueOrganizations = mutableListOf<FHIRBundle.FHIREntry>()
                    var selected: FHIRBundle.FHIREntry? = null
                    it.value.forEach { organization ->
                        if (organization.resource is Organization) {
                            if ((organization.resource as Organization).name == viewModel?.getAvailabilityInfos()?.getOrganization())
                                selected = organization
                            else
                                uniqueOrganizations.add(organization)
                        }
                    }
                    // Example: entries A, B, C with availability organization "B" give the order
                    // B, A, C with B selected. With no match, A is selected, and an empty list
                    // selects nothing.
                    if (selected != null){
                        uniqueOrganizations.add(0, selected!!)
                        viewModel?.setSelectedOrganization(selected?.resource as Organization)
                    } else {
                        var defaultOrg = uniqueOrganizations.firstOrNull()?.resource as? Organization
                        if (defaultOrg != null) {
                            viewModel?.setSelectedOrganization(defaultOrg)
                        }
                    }
                    requireView().findViewById<Spinner>(R.id.text_edit_org).adapter = ERSpinnerAdapter(uniqueOrganizations, activity as Context)
                    requireView().findViewById<Spinner>(R.id.text_edit_org)
                        .postDelayed({

                            // Same delayed attachment as the fixed-organization branch, so the
                            // initial selection made above is not overwritten during the first 500
                            // ms.
                            requireView().findViewById<Spinner>(R.id.text_edit_org)?.onItemSelectedListener = object :
                                AdapterView.OnItemSelectedListener {
                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                                    val organization =
                                        ((parent?.adapter as ERSpinnerAdapter).getItem(position) as FHIRBundle.FHIREntry)
                                            .resource as Organization
                                    viewModel?.setSelectedOrganization(organization)
                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) {}
                            }
                        }, 500)
                    // Called after the spinner is rebuilt, so the observer marks the delivered
                    // state complete once it has been handled.
                    it.complete()
                }
            }

            viewModel?.availabilitiesState?.observe(viewLifecycleOwner) {
                // Navigation happens only while the state reports pending, and complete() follows
                // it, so the search started by Next leads to a single navigation.
                if (it.isPending()) {
                    val directions =
                        ModifyChooseOrganizationFragmentDirections.goToChooseAvailO()
                    findNavController().navigate(directions)
                    it.complete()
                }
            }

            // From API 24 the context-only constructor is used and opens on the current date.
            // Older levels pass today's year, month and day from Calendar explicitly, adding 1900
            // to Date.year because Date counts years from 1900.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                picker = DatePickerDialog(activity as Context)
                    .apply { create() }
                // The picked date goes into the model and the label; the Date built here has no
                // time part, so it is midnight local time.
                picker!!.setOnDateSetListener { view, year, month, day ->
                    // java.util.Date counts years from 1900
                    val date = Date(year - 1900, month, day)
                    viewModel?.setSelectedDate(date)
                    val dateString = date.formatToDefaultString()
                    requireView().findViewById<TextView>(R.id.text_edit_date).text = dateString
                }
            } else {
                val listener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
                    // java.util.Date counts years from 1900
                    val date = Date(year - 1900, month, day)
                    viewModel?.setSelectedDate(date)
                    val dateString = date.formatToDefaultString()
                    requireView().findViewById<TextView>(R.id.text_edit_date).text = dateString
                }
                val calendar = Calendar.getInstance()
                val date = calendar.time
                val dialog =
                    DatePickerDialog(activity as Context, listener, date.year + 1900, date.month, date.date)
                dialog.create()
                picker = dialog
            }
            // The single-click wrapper keeps rapid taps from opening the picker more than once.
            requireView().findViewById<TextView>(R.id.text_edit_date).setOnSingleClickListener {
                picker?.show()
            }
            // The label starts at today's date, but the model's selected date is only set once the
            // user picks a date in the dialog.
            val calendar = Calendar.getInstance()

            requireView().findViewById<TextView>(R.id.text_edit_date).text =
                calendar.time.formatToDefaultString()
            // Setting minDate to the current instant keeps past days out of the picker; with a
            // null picker the safe calls skip it.
            picker?.datePicker?.minDate = calendar.timeInMillis
        }

        // SPORT, SP and LA share the same headline. The else branch also covers a null viewModel,
        // where useCase evaluates to null.
        when (viewModel?.useCase) {
            ModifyReservationViewModel.UseCase.SPORT -> requireView().findViewById<TextView>(R.id.headline_title).text =
                "Ricerca disponibilità per la prestazione "
            ModifyReservationViewModel.UseCase.SP -> requireView().findViewById<TextView>(R.id.headline_title).text =
                "Ricerca disponibilità per la prestazione "
            ModifyReservationViewModel.UseCase.LA -> requireView().findViewById<TextView>(R.id.headline_title).text =
                "Ricerca disponibilità per la prestazione "
            ModifyReservationViewModel.UseCase.LP_SERVICE -> requireView().findViewById<TextView>(
                R.id.headline_title
            ).text =
                "Ricerca disponibilità per le prestazioni "
            ModifyReservationViewModel.UseCase.ORDERSSN -> requireView().findViewById<TextView>(
                R.id.headline_title
            ).text =
                "Riepilogo prescrizioni selezionate"
            else -> requireView().findViewById<TextView>(R.id.headline_title).text =
                "Riepilogo prestazione "
        }

        requireView().findViewById<TextView>(R.id.text_organization).text =
            "" + getString(R.string.info_modify_reservation_label)

        // The sport-specific fields are shown only for the SPORT use case and are removed from the
        // layout otherwise.
        requireView().findViewById<Group>(R.id.group_med_sport).visibility =
            if (viewModel?.useCase == ModifyReservationViewModel.UseCase.SPORT) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // The search uses the FHIR patient of the user selected in uiViewModel, falling back to an
        // empty Patient; the result comes back through the availabilitiesState observer above.
        setNextButtonAction {
            viewModel?.searchAvailabilities(
                uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient()
            )
        }
        setPrevButtonAction(null)
        setNextButtonTitle(null)

        // Tapping the date info label shows a plain dialog with the date explanation text and an
        // Ok button that dismisses it.
        requireView().findViewById<TextView>(R.id.date_info_reservation)
        .setOnSingleClickListener {
            AlertDialog.Builder(context)
                .setMessage(R.string.info_date_label)
                .setPositiveButton(
                    "Ok"
                ) { dialogInterface, _ -> dialogInterface.dismiss() }
                .create().show()
        }

    }

    override fun getToolbarTitle() = getString(R.string.change_label)
}
