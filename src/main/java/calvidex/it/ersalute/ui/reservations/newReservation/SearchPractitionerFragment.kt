/*
 * Collects the search inputs for a new reservation: a date, an organization, and a practitioner's
 * surname and name. It pushes them into the NewReservationViewModel shared through the host
 * activity. onViewCreated obtains that view model first, because every later step reads it through
 * a nullable field. It then wires the date dialog and observes the organization list to fill the
 * spinner. It also observes practitioner results to move on, since pressing Next only starts the
 * query and the result returns through that observer.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.model.fhir.PractitionerInfos
import calvidex.it.ersalute.ui.adapters.ERSpinnerAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import java.util.Calendar

import org.hl7.fhir.instance.model.Organization

class SearchPractitionerFragment : InnerStep() {

    /**
     * Built in onViewCreated and shown each time the date field is tapped; stays null when the
     * fragment has no activity.
     */
    private var picker: DatePickerDialog? = null

    /**
     * Scoped to the activity, so the other reservation steps hosted there see the same instance;
     * null until onViewCreated runs with an activity.
     */
    var reservationViewModel: NewReservationViewModel? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_reservation_sp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            reservationViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(NewReservationViewModel::class.java)

            // From API 24 the single-argument constructor starts on today's date; earlier versions
            // need the initial year, month and day passed in, as the else branch does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                picker = DatePickerDialog(it)

                picker?.create()
                picker?.setOnDateSetListener { _, year, month, day ->
                    val c = Calendar.getInstance()
                    // The picker's month is zero-based like Calendar.MONTH, so it passes through
                    // unchanged; hour and minutes keep the current time from getInstance.
                    c.set(Calendar.YEAR, year)
                    c.set(Calendar.MONTH, month)
                    c.set(Calendar.DAY_OF_MONTH, day)

                    val date = c.time
                    reservationViewModel?.setSelectedDate(date)

                    requireView().findViewById<TextView>(R.id.text_edit_date).text = date.formatToDefaultString()
                }
            } else {
                val calendar = Calendar.getInstance()

                picker = DatePickerDialog(it, DatePickerDialog.OnDateSetListener { _, year, month, day ->
                    val c = Calendar.getInstance()
                    c.set(Calendar.YEAR, year)
                    c.set(Calendar.MONTH, month)
                    c.set(Calendar.DAY_OF_MONTH, day)

                    val date = c.time
                    reservationViewModel?.setSelectedDate(date)

                    requireView().findViewById<TextView>(R.id.text_edit_date).text = date.formatToDefaultString()
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

                picker?.create()
            }

            requireView().findViewById<TextView>(R.id.text_edit_date).setOnSingleClickListener {
                picker?.show()
            }

            // Before any pick, the field and the view model both start on the current moment.
            val dateNow = Calendar.getInstance().time

            requireView().findViewById<TextView>(R.id.text_edit_date).text = dateNow.formatToDefaultString()
            reservationViewModel?.setSelectedDate(dateNow)
        }

        // Navigates only when the event reports isPending(), then calls complete() on it; the
        // practitioner list itself is not read here.
        reservationViewModel?.getPractitionerState()?.observe(viewLifecycleOwner, object: Observer<Event<List<PractitionerInfos>>>{
            override fun onChanged(event: Event<List<PractitionerInfos>>) {
                if(event.isPending()){
                    findInnerNavController()?.navigate(R.id.goToChoosePract_P)
                    event.complete()
                }
            }

        })

        reservationViewModel?.getOrganizationsState()?.observe(viewLifecycleOwner, object : Observer<Event<List<FHIRBundle.FHIREntry>>>{
            override fun onChanged(event: Event<List<FHIRBundle.FHIREntry>>) {

                // Each emission replaces the adapter with a new one built from the event's
                // entries.
                view.findViewById<Spinner>(R.id.text_edit_org).adapter = ERSpinnerAdapter(event.value, requireContext())

                // The selection listener is attached 500 ms later, so selections the spinner
                // reports before then are not forwarded; the default set below covers that
                // interval.
                view.findViewById<Spinner>(R.id.text_edit_org).postDelayed({
                    view?.findViewById<Spinner>(R.id.text_edit_org)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // Reads the chosen entry back from the adapter and passes its
                            // resource, cast to Organization, to the view model.
                            val org = ((parent?.adapter as ERSpinnerAdapter).getItem(position) as FHIRBundle.FHIREntry).resource as Organization

                            reservationViewModel?.setSelectedOrganization(org)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                        }
                    }
                }, 500)

                // Defaults to the first Organization entry; with none, no organization is selected.
                reservationViewModel?.setSelectedOrganization(event.value.firstOrNull { it.resource is Organization }?.resource as? Organization)

                event.complete()
            }
        })

        // The search result arrives through the practitioner-state observer above, which then
        // navigates.
        this.setNextButtonAction {
            // Both values are sent as typed, even empty.
            val surname = view.findViewById<EditText>(R.id.edit_surn).text.toString()
            val name = view.findViewById<EditText>(R.id.text_edit_name).text.toString()

            reservationViewModel?.getPractioners(surname, name)
        }

        this.setPrevButtonAction(null)

        this.setNextButtonTitle(null)
    }

    override fun getToolbarTitle(): String {
        // LP_SERVICE and LP_PRACTITIONER share one title; a null view model or an unlisted use
        // case falls back to the string resource.
        return when(reservationViewModel?.getUseCase()){
            NewReservationViewModel.UseCase.SPORT -> "Nuova prenotazione di medicina sportiva"
            NewReservationViewModel.UseCase.LP_SERVICE -> "Nuova prenotazione in LP"
            NewReservationViewModel.UseCase.LA -> "Nuova prenotazione in libero accesso"
            NewReservationViewModel.UseCase.LP_PRACTITIONER -> "Nuova prenotazione in LP"
            NewReservationViewModel.UseCase.SP -> "Nuova prenotazione di sanità pubblica"
            else -> getString(R.string.new_reservation_label)
        }
    }
}
