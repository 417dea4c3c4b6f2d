/*
 * A step screen in the new-reservation flow. It shows a recap of the selected orders and a spinner
 * of organizations, with the user's main organization first, plus two date pickers: a search start
 * date and an optional second date from which the start date is derived. It also sets the action
 * that starts the availability search. All state lives in a NewReservationViewModel scoped to the
 * activity and obtained in onViewCreated. Observers on that view model fill the screen, and the
 * availabilities observer moves to the next inner step once a search result is pending.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.ui.adapters.ERSpinnerAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import java.util.Calendar

import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Patient

/**
 * Step of the new reservation flow where the organization and the search dates are chosen.
 */
class ChooseOrganizationFragment : InnerStep() {

    /**
     * RESERVATION VIEW MODEL
     */
    internal var reservationViewModel: NewReservationViewModel? = null

    /**
     * PICKER
     */
    private var picker: DatePickerDialog? = null
    /**
     * Both pickers stay null until onViewCreated builds them, so the click handlers call show()
     * through a safe call. picker sets the search start date, and picker2 sets the optional second
     * date from which a start date is derived.
     */
    private var picker2: DatePickerDialog? = null

    /**
     * The title depends on the use case. LP_SERVICE and LP_PRACTITIONER share a title. Any other
     * case, including ORDERSSN, SPORT2 or a null view model before onViewCreated, falls back to
     * the string resource.
     */
    override fun getToolbarTitle(): String {
        when(reservationViewModel?.getUseCase()) {
            NewReservationViewModel.UseCase.SPORT -> return "Nuova prenotazione di medicina sportiva"
            NewReservationViewModel.UseCase.LP_SERVICE -> return "Nuova prenotazione in LP"
            NewReservationViewModel.UseCase.LP_PRACTITIONER -> return "Nuova prenotazione in LP"
            NewReservationViewModel.UseCase.LA -> return "Nuova prenotazione in libero accesso"
            NewReservationViewModel.UseCase.SP -> return "Nuova prenotazione di sanità pubblica"
            else -> return getString(R.string.new_reservation_label)
        }
    }

    /**
     * Every later findViewById call relies on the ids in this layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_new_reservation_org, container, false)

    /**
     * On view created
     *
     * @param view
     * @param savedInstanceState
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup runs only while an activity is attached; with no activity, no observer, picker,
        // listener or button action is set.
        view.let {
            // Because the provider is keyed on the activity, every fragment in the same activity
            // that asks for this class gets the same instance, so state set earlier in the flow,
            // such as the use case and the selected orders, is read here.
            activity?.let { activity ->
                reservationViewModel =
                    ViewModelProvider(
                        activity,
                        AndroidViewModelFactory()
                    ).get(NewReservationViewModel::class.java)

                // The recaps of all selected orders are joined with no separator, and an empty
                // list leaves the subtitle blank.
                reservationViewModel?.getSelectedOrders()?.observe(viewLifecycleOwner, Observer {
                    var recap = ""
                    it.forEach {
                        recap += it.getOrderRecap()
                    }

                    requireView().findViewById<TextView>(R.id.headline_subtitle).text = recap
                })

                // Splits the organization entries of the incoming bundle into one main entry and
                // the rest, fills the spinner and preselects an organization.
                reservationViewModel?.getOrganizationsState()?.observe(
                    viewLifecycleOwner,
                    Observer { event ->

                        val organizationsList = arrayListOf<FHIRBundle.FHIREntry>()
                        // The main entry is the first Organization whose first identifier value
                        // equals the selected user's getAuslAssistenza(). When both sides are
                        // null, for example with no selected user and an organization without
                        // identifiers, they also compare equal.
                        var userMainOrgEntry: FHIRBundle.FHIREntry? = null

                        // Entries whose resource is not an Organization are skipped, so every
                        // spinner item holds an Organization; the cast in onItemSelected relies on
                        // that.
                        event.value.forEach { entry ->
                            if (entry.resource is Organization) {
                                val identifierValue =
                                    (entry.resource as Organization).identifier?.firstOrNull()?.value
                                if (identifierValue == uiViewModel?.peekSelectedUser()?.getAuslAssistenza()
                                    && userMainOrgEntry == null)
                                    // When several entries match, the first one is the main entry
                                    // and the later ones are listed like the others.
                                    userMainOrgEntry = entry
                                else organizationsList.add(entry)
                            }
                        }
                        // The main entry goes to index 0 and is preselected. Without one, the
                        // first listed organization is preselected. With an empty list,
                        // setSelectedOrganization is not called at all.
                        userMainOrgEntry?.let {
                            organizationsList.add(0, it)
                            (it.resource as? Organization)?.let { org ->
                                reservationViewModel?.setSelectedOrganization(org)
                            }
                        } ?: run {
                            (organizationsList.firstOrNull()?.resource as? Organization)?.let { org ->
                                reservationViewModel?.setSelectedOrganization(org)
                            }
                        }

                        // The adapter is set before the listener is attached, so the spinner's
                        // first item matches the organization preselected above.
                        requireView().findViewById<Spinner>(R.id.text_edit_org).adapter =
                            ERSpinnerAdapter(
                                organizationsList,
                                activity
                            )
                        // Attaching the listener 500 ms after the adapter means any selection the
                        // spinner reports before then never reaches setSelectedOrganization; the
                        // preselection above covers that time.
                        requireView().findViewById<Spinner>(R.id.text_edit_org).postDelayed({
                            // The view is gone if the user has left the step in the meantime.
                            this@ChooseOrganizationFragment.view?.findViewById<Spinner>(R.id.text_edit_org)?.onItemSelectedListener =
                                object : AdapterView.OnItemSelectedListener {
                                    override fun onItemSelected(
                                        parent: AdapterView<*>?,
                                        view: View?,
                                        position: Int,
                                        id: Long
                                    ) {
                                        // Both casts hold only while the adapter is an
                                        // ERSpinnerAdapter over Organization entries, as built
                                        // above.
                                        val organization =
                                            ((parent?.adapter as ERSpinnerAdapter).getItem(position) as FHIRBundle.FHIREntry).resource as Organization

                                        reservationViewModel?.setSelectedOrganization(organization)
                                    }

                                    // Having no selection leaves the last selected organization in
                                    // the view model.
                                    override fun onNothingSelected(parent: AdapterView<*>?) {
                                    }
                                }
                        }, 500)

                        // The event is completed once the spinner and preselection are set.
                        event.complete()
                    }
                )

                // Only pending events cause navigation, and each is completed right after, once
                // navigate has been called. ORDERSSN goes through goToChooseAvail_O, and every
                // other use case goes through goToChooseAvail_S.
                reservationViewModel?.getAvailabilitiesState()?.observe(
                    viewLifecycleOwner,
                    Observer { event ->

                        if (event.isPending()) {
                            when (reservationViewModel?.getUseCase()) {
                                NewReservationViewModel.UseCase.ORDERSSN -> findInnerNavController()?.navigate(
                                    R.id.goToChooseAvail_O
                                )
                                else -> findInnerNavController()?.navigate(R.id.goToChooseAvail_S)
                            }
                            event.complete()
                        }

                    }
                )

                // The DatePickerDialog(Context) constructor exists from API 24, so on those
                // versions the listener is set afterwards. Older versions use the constructor that
                // takes a listener and an explicit start day.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    picker = DatePickerDialog(activity)
                    picker?.let { picker ->
                        picker.create()
                        // The Calendar keeps the current time of day and swaps in only the picked
                        // day. The second argument to setSelectedDate is true only in the SPORT2
                        // use case.
                        picker.setOnDateSetListener { p0, year, monthOfYear, dayOfMonth ->
                            val newCalendar = Calendar.getInstance()
                            // The picker's month is zero-based, the same as Calendar.MONTH, so it
                            // is stored unchanged.
                            newCalendar[Calendar.YEAR] = year
                            newCalendar[Calendar.MONTH] = monthOfYear
                            newCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                            val dateDate = newCalendar.time
                            reservationViewModel?.setSelectedDate(
                                dateDate,
                                reservationViewModel?.getUseCase() == NewReservationViewModel.UseCase.SPORT2
                            )
                            val dateString = dateDate.formatToDefaultString()
                            requireView().findViewById<TextView>(R.id.text_edit_date).text =
                                dateString
                        }
                    }
                } else {
                    // The start day comes from the Date getters: getYear returns the year minus
                    // 1900, hence the +1900; month is zero-based; and date is the day of the
                    // month.
                    DatePickerDialog(
                        activity,
                        { view, year, monthOfYear, dayOfMonth ->
                            val newCalendar = Calendar.getInstance()
                            newCalendar[Calendar.YEAR] = year
                            newCalendar[Calendar.MONTH] = monthOfYear
                            newCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                            val dateDate = newCalendar.time
                            reservationViewModel?.setSelectedDate(
                                dateDate,
                                reservationViewModel?.getUseCase() == NewReservationViewModel.UseCase.SPORT2
                            )
                            val dateString = dateDate.formatToDefaultString()
                            requireView().findViewById<TextView>(R.id.text_edit_date).text =
                                dateString
                        },
                        Calendar.getInstance().time.year + 1900,
                        Calendar.getInstance().time.month,
                        Calendar.getInstance().time.date
                    ).run {
                        // Storing the dialog in picker is what lets the text_edit_date click
                        // handler show it.
                        picker = this
                        create()
                    }
                }

                // picker2 picks the optional second date. Its date is shown in text_edit_date_ms,
                // and a search start date is derived from it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    picker2 = DatePickerDialog(activity)
                    picker2?.let { picker2 ->
                        picker2.create()
                        // The start date is the picked day minus 30 days, but never earlier than
                        // now. For example, picking 45 days ahead gives a start 15 days ahead.
                        // Picking 10 days ahead gives 20 days ago, so the start becomes now.
                        picker2.setOnDateSetListener { p0, year, monthOfYear, dayOfMonth ->
                            val newCalendar = Calendar.getInstance()
                            newCalendar[Calendar.YEAR] = year
                            newCalendar[Calendar.MONTH] = monthOfYear
                            newCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                            val dateDate = newCalendar.time
                            val actualDate = Calendar.getInstance().time
                            val dateMinus30Day = Calendar.getInstance()
                            dateMinus30Day.time = dateDate
                            dateMinus30Day.add(Calendar.DATE, -30)
                            val date = dateMinus30Day.time
                            // The comparison includes the time of day, because both Calendars
                            // carry the current clock time, so "earlier" means before this
                            // instant.
                            if (date.compareTo(actualDate) < 0) {
                                val newActualDate = Calendar.getInstance()
                                val newDate = newActualDate.time
                                val dateString = newDate.formatToDefaultString()

                                // In both branches the second argument is false, unlike the first
                                // picker, which passes true for SPORT2.
                                reservationViewModel?.setSelectedDate(
                                    newDate,
                                    false
                                )
                                requireView().findViewById<TextView>(R.id.text_edit_date).text =
                                    dateString
                            } else {
                                val dateString = date.formatToDefaultString()

                                reservationViewModel?.setSelectedDate(
                                    date,
                                    false
                                )
                                requireView().findViewById<TextView>(R.id.text_edit_date).text =
                                    dateString
                            }

                            // Once a second date is set, the start date field is locked and dimmed
                            // so it cannot override the derived date. The icon_cancel handler
                            // undoes this.
                            requireView().findViewById<TextView>(R.id.text_edit_date).isClickable =
                                false
                            requireView().findViewById<TextView>(R.id.text_edit_date).alpha = 0.5f

                            // text_edit_date_ms shows the picked day itself, not the date shifted
                            // by 30 days.
                            val dateString = dateDate.formatToDefaultString()

                            requireView().findViewById<TextView>(R.id.text_edit_date_ms).text =
                                dateString
                            requireView().findViewById<View>(R.id.icon_cancel).visibility =
                                View.VISIBLE
                        }
                    }
                } else {
                    // The pre-API-24 branch applies the same 30-day rule and the same field
                    // updates as the branch above.
                    DatePickerDialog(
                        activity,
                        { view, year, monthOfYear, dayOfMonth ->
                            val newCalendar = Calendar.getInstance()
                            newCalendar[Calendar.YEAR] = year
                            newCalendar[Calendar.MONTH] = monthOfYear
                            newCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                            val dateDate = newCalendar.time
                            val actualDate = Calendar.getInstance().time
                            val dateMinus30Day = Calendar.getInstance()
                            dateMinus30Day.time = dateDate
                            dateMinus30Day.add(Calendar.DATE, -30)
                            val date = dateMinus30Day.time
                            if (date.compareTo(actualDate) < 0) {
                                val newActualDate = Calendar.getInstance()
                                val newDate = newActualDate.time
                                val dateString = newDate.formatToDefaultString()

                                reservationViewModel?.setSelectedDate(
                                    newDate,
                                    false
                                )
                                requireView().findViewById<TextView>(R.id.text_edit_date).text =
                                    dateString
                            } else {
                                val dateString = date.formatToDefaultString()

                                reservationViewModel?.setSelectedDate(
                                    date,
                                    false
                                )
                                requireView().findViewById<TextView>(R.id.text_edit_date).text =
                                    dateString
                            }

                            requireView().findViewById<TextView>(R.id.text_edit_date).isClickable =
                                false
                            requireView().findViewById<TextView>(R.id.text_edit_date).alpha = 0.5f

                            val dateString = dateDate.formatToDefaultString()

                            requireView().findViewById<TextView>(R.id.text_edit_date_ms).text =
                                dateString
                            requireView().findViewById<View>(R.id.icon_cancel).visibility =
                                View.VISIBLE
                        },
                        Calendar.getInstance().time.year + 1900,
                        Calendar.getInstance().time.month,
                        Calendar.getInstance().time.date
                    ).run {
                        picker2 = this
                        create()
                    }

                }
                // Each date field opens its own dialog, and nothing opens until the pickers above
                // exist.
                requireView().findViewById<TextView>(R.id.text_edit_date).setOnSingleClickListener {
                    picker?.show()
                }
                requireView().findViewById<TextView>(R.id.text_edit_date_ms)
                    .setOnSingleClickListener {
                        picker2?.show()
                    }
                // Set the minimum date to the day the user is making the request
                // we don't want to allow the user to make a reservation in the past
                val calendar = Calendar.getInstance()
                // The field starts with today's text, but the view model's dates are set only by
                // the pickers or reset below.
                requireView().findViewById<TextView>(R.id.text_edit_date).text =
                    calendar.time.formatToDefaultString()

                // minDate is the current instant, so neither dialog accepts a day before today.
                picker?.datePicker?.minDate = calendar.timeInMillis
                picker2?.datePicker?.minDate = calendar.timeInMillis

                // In SPORT2 the organization and start date come from earlier in the flow, so the
                // spinner and date field are locked. In every other use case the view model's
                // selected dates are reset each time the view is created.
                if (reservationViewModel?.getUseCase() == NewReservationViewModel.UseCase.SPORT2) {
                    requireView().findViewById<Spinner>(R.id.text_edit_org).isClickable = false
                    requireView().findViewById<Spinner>(R.id.text_edit_org).alpha = 0.5f
                    requireView().findViewById<Spinner>(R.id.text_edit_org).isEnabled = false

                    reservationViewModel?.let {
                        // If no optional date is stored, the field keeps today's text set above.
                        val date = it.getSelectedOptionalDate()?.value

                        date?.let {
                            requireView().findViewById<TextView>(R.id.text_edit_date).text =
                                it.formatToDefaultString()
                        }
                    }

                    requireView().findViewById<TextView>(R.id.text_edit_date).isClickable = false
                    requireView().findViewById<TextView>(R.id.text_edit_date).alpha = 0.5f
                } else {
                    reservationViewModel?.resetSelectedDates()
                }

                // Only SPORT and the fallback branch change text_organization; the other cases
                // change just the headline.
                when (reservationViewModel?.getUseCase()) {
                    NewReservationViewModel.UseCase.SPORT -> {
                        requireView().findViewById<TextView>(R.id.headline_title).text =
                            "Ricerca disponibilità per la prestazione "
                        requireView().findViewById<TextView>(R.id.text_organization).text =
                            "Se vuoi inserisci la data di scadenza certificato. Le disponibilità saranno ricercate a partire da un mese prima della data di scadenza certificato.\nSe stai prenotando una visita e non hai già un certificato o se il certificato è già scaduto non valorizzare la data scadenza certificato. Puoi anche impostare la data inizio ricerca."
                    }
                    NewReservationViewModel.UseCase.ORDERSSN -> requireView().findViewById<TextView>(
                        R.id.headline_title
                    ).text = "Riepilogo prescrizioni selezionate"
                    NewReservationViewModel.UseCase.SP -> {
                        requireView().findViewById<TextView>(R.id.headline_title).text =
                            "Ricerca disponibilità per la prestazione "
                    }
                    NewReservationViewModel.UseCase.LP_SERVICE -> {
                        requireView().findViewById<TextView>(R.id.headline_title).text =
                            "Ricerca disponibilità per le prestazioni "
                    }
                    NewReservationViewModel.UseCase.LA -> {
                        requireView().findViewById<TextView>(R.id.headline_title).text =
                            "Ricerca disponibilità per la prestazione "
                    }
                    else -> {
                        requireView().findViewById<TextView>(R.id.headline_title).text =
                            "Riepilogo prestazione "
                        requireView().findViewById<TextView>(R.id.text_organization).text =
                            "Parametri di ricerca"
                    }
                }

                // Clearing the optional date restores the placeholder text, unlocks the start date
                // field and hides the cancel icon itself.
                requireView().findViewById<View>(R.id.icon_cancel).let { view ->
                    view.setOnSingleClickListener {
                        reservationViewModel?.resetSelectedOptionalDate()
                        requireView().findViewById<TextView>(R.id.text_edit_date_ms).text =
                            "(facoltativo)"
                        requireView().findViewById<TextView>(R.id.text_edit_date).isClickable = true
                        requireView().findViewById<TextView>(R.id.text_edit_date).alpha = 1f
                        view.visibility = View.GONE
                    }
                }

                // Shows the date info text in a plain dialog that closes on Ok.
                requireView().findViewById<TextView>(R.id.date_info_reservation).let { view ->
                    view.setOnSingleClickListener {
                        AlertDialog.Builder(context)
                            .setMessage(R.string.info_date_label)
                            .setPositiveButton("Ok") { alertDialog, i ->
                                alertDialog.dismiss()
                            }
                            .create().show()
                    }
                }

                // The group_med_sport views are visible only in the SPORT use case.
                requireView().findViewById<Group>(R.id.group_med_sport).visibility =
                    if (reservationViewModel?.getUseCase() != NewReservationViewModel.UseCase.SPORT) View.GONE else View.VISIBLE

                // The search uses the selected user's FHIR patient, or an empty Patient when there
                // is none. Its result comes back through the availabilities observer, which
                // navigates.
                setNextButtonAction {
                    reservationViewModel?.let { viewModel ->
                        val user = uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient()
                        viewModel.searchAvailabilities(user)
                    }
                }
                // The previous-button action is set with an empty body.
                setPrevButtonAction {
                }
                setNextButtonTitle(null)
            }
        }
    }
}
