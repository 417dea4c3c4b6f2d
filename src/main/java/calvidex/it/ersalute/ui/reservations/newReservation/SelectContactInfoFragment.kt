/*
 * Confirm step of the new-reservation flow: it shows a summary card for each selected
 * availability, pre-fills the email and phone fields, and starts the reservation when Next is
 * pressed. It gets NewReservationViewModel from the activity, reads the selected encounters and
 * use case from it, and passes the entered contacts to makeReservation. A second observer waits
 * for the reservation state to become pending and then opens the recap screen that matches the use
 * case. If any availability carries a warning, Next stays disabled until the informativa checkbox
 * is ticked.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern
import org.hl7.fhir.instance.model.Appointment
import org.hl7.fhir.instance.model.Patient
import org.hl7.fhir.instance.model.ResourceType

class SelectContactInfoFragment : InnerStep() {

    /**
     * Null until onViewCreated resolves it, so getToolbarTitle uses the default label if it runs
     * before that.
     */
    private var reservationViewModel: NewReservationViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_reservation_contact, container, false)
    }

    /**
     * Only LA, the two LP cases, SP and SPORT get a custom title; any other use case (for example
     * ORDERSSN or SPORT2) and a null view model fall through to the string resource.
     */
    override fun getToolbarTitle(): String {
        reservationViewModel?.getUseCase()?.let {
            when(it){
                NewReservationViewModel.UseCase.LA -> return "Nuova prenotazione in libero accesso"
                NewReservationViewModel.UseCase.LP_SERVICE,NewReservationViewModel.UseCase.LP_PRACTITIONER -> return "Nuova prenotazione in LP"
                NewReservationViewModel.UseCase.SP -> return "Nuova prenotazione di sanità pubblica"
                NewReservationViewModel.UseCase.SPORT -> return  "Nuova prenotazione di medicina sportiva"
                else -> {}
            }
        }
        return getString(R.string.new_reservation_label)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let { act ->
            reservationViewModel = ViewModelProvider(act,AndroidViewModelFactory()).get(NewReservationViewModel::class.java)
            // Each emission adds one inflated card per availability to the subheading layout.
            reservationViewModel?.getSelectedEncounters()?.observe(viewLifecycleOwner,
            { listAv ->
                listAv.forEach { av ->
                    val view = layoutInflater.inflate(R.layout.adapter_availabilities_info_layout, requireView().findViewById<ConstraintLayout>(R.id.root_avail), false)
                    val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                    // The shown start time is the start of the first Appointment resource
                    // contained in the availability.
                    val date = (av.disponibilita?.contained?.firstOrNull{ it.resourceType == ResourceType.Appointment } as Appointment).start
                    // In the SPORT use case, each availability's start is also stored back as the
                    // selected date, with the flag set to true.
                    if(reservationViewModel?.getUseCase() == NewReservationViewModel.UseCase.SPORT) {
                        reservationViewModel?.setSelectedDate(date, true)
                    }

                    val date_str = date.formatToDefaultString()
                    // Gives the time as 24-hour hours and minutes, for example 14:05, while the
                    // date uses the shared formatToDefaultString helper.
                    val time_str = sdf.format(date)
                    view.findViewById<TextView>(R.id.text_date).text = date_str
                    view.findViewById<TextView>(R.id.text_hour).text = time_str
                    val locations = av.unitaErogante?.name.toString()
                    view.findViewById<TextView>(R.id.text_locations).text = locations
                    // Built as "presso" plus the facility name, then the first address line of the
                    // unit (empty if absent). Each service then adds one line with the display of
                    // its first coding, so two services give four lines.
                    var services = "presso ${av.struttura?.name}\n${av.unitaErogante?.address?.line?.firstOrNull()?.value ?: ""}\n"
                    av.listaPrestazioni?.forEach {
                        services += "${it.code?.coding?.firstOrNull()?.display} \n"
                    }
                    view.findViewById<TextView>(R.id.text_services).text = services
                    // The price label is hidden when there is no price; otherwise it shows the
                    // price's string form followed by a euro sign.
                    if(av.getPrice() == null){
                        view.findViewById<TextView>(R.id.text_price).visibility = View.GONE
                    } else{
                        view.findViewById<TextView>(R.id.text_price).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.text_price).text = av.getPrice().toString() + "€"
                    }
                    requireView().findViewById<LinearLayout>(R.id.subheading).addView(view)
                }

                }
            )
            // Navigation happens only while the state reports pending; complete() is called after
            // navigating.
            reservationViewModel?.getMakeReservationState()?.observe(viewLifecycleOwner, Observer {reservation ->

                if (reservation.isPending()) {

                    // LP_PRACTITIONER, ORDERSSN and the two SPORT cases each have their own recap
                    // destination, and every other use case goes to the default one.
                    when(reservationViewModel?.getUseCase()){
                        NewReservationViewModel.UseCase.LP_PRACTITIONER -> {
                            findInnerNavController()?.navigate(R.id.goToRecap_P)
                        }
                        NewReservationViewModel.UseCase.ORDERSSN -> {
                            findInnerNavController()?.navigate(R.id.goToRecap_O)
                        }
                        NewReservationViewModel.UseCase.SPORT,NewReservationViewModel.UseCase.SPORT2 -> {
                            findInnerNavController()?.navigate(R.id.goToRecap_SP)
                        }
                        else -> {
                            findInnerNavController()?.navigate(R.id.goToRecap_S)
                        }
                    }
                    reservation.complete()
                }
            })

            // Fills the contact fields from the user currently selected in uiViewModel; the user
            // can still edit them before confirming.
            view.findViewById<TextInputEditText>(R.id.text_email).setText(uiViewModel?.peekSelectedUser()?.getUserMail())
            view.findViewById<TextInputEditText>(R.id.text_number).setText(uiViewModel?.peekSelectedUser()?.getUserPhone())
        }

        // Reads the current value of the selected encounters once, without observing. For each
        // availability, the matching extension value is joined with a newline, so two warnings
        // give two lines.
        var warning = ""
        reservationViewModel?.getSelectedEncounters()?.value?.forEach { av ->
            av.disponibilita?.extension?.firstOrNull{it.url == "http://progetto-sole.it/fhir/avvertenza_cup_assistito"}?.value?.let {
                warning += it
                warning += "\n"
            }
        }


        // With no warnings, the warning text and checkbox are hidden, and Next works at once.
        if(warning.length == 0) {
            requireView().findViewById<TextView>(R.id.text_warning_encounter).visibility = View.INVISIBLE
            requireView().findViewById<CheckBox>(R.id.checkbox_informativa).visibility = View.INVISIBLE
            setNextButtonAction {

                // Continues only if the trimmed email passes emailValidator and the trimmed phone
                // is not blank; otherwise a dialog asks for valid values.
                if(emailValidator(requireView().findViewById<TextInputEditText>(R.id.text_email).text.toString().trim()) && !requireView().findViewById<TextInputEditText>(R.id.text_number).text.toString().trim().isNullOrBlank()){
                    reservationViewModel?.apply {
                        // If no user is selected, an empty Patient is passed along with the
                        // contacts.
                        makeReservation((uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient()),requireView().findViewById<TextInputEditText>(R.id.text_email).text.toString().trim(),requireView().findViewById<TextInputEditText>(R.id.text_number).text.toString().trim())
                    }
                } else{
                    AlertDialog.Builder(view.context).setMessage("Inserire e-mail e numero di telefono validi")
                        .setPositiveButton("Ok") {dialog,_ ->
                            dialog.dismiss()
                        }.show()
                }

            }
        } else{
            // Tapping the warning text shows all collected warnings in one dialog.
            requireView().findViewById<TextView>(R.id.text_warning_encounter).setOnSingleClickListener {
                AlertDialog.Builder(view.context).setMessage(warning).setPositiveButton("Ok") {dialog,_ -> dialog.dismiss() }.show()
            }
            // Next starts with no action, and the checkbox is reset each time the view is created.
            // Ticking the box sets the same validation-and-reserve action as above, and unticking
            // clears it again.
            setNextButtonAction(null)
            requireView().findViewById<CheckBox>(R.id.checkbox_informativa).isChecked = false
            requireView().findViewById<CheckBox>(R.id.checkbox_informativa)?.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked) {
                    setNextButtonAction {
                        if(emailValidator(requireView().findViewById<TextInputEditText>(R.id.text_email).text.toString().trim()) && !requireView().findViewById<TextInputEditText>(R.id.text_number).text.toString().trim().isNullOrBlank()){
                            reservationViewModel?.apply {
                                makeReservation((uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient()) ,requireView().findViewById<TextInputEditText>(R.id.text_email).text.toString().trim(),requireView().findViewById<TextInputEditText>(R.id.text_number).text.toString().trim())

                            }
                        } else{
                            AlertDialog.Builder(view.context).setMessage("Inserire e-mail e numero di telefono validi")
                                .setPositiveButton("Ok") {dialog,_ ->
                                    dialog.dismiss()
                                }.show()
                        }
                    }
                } else{
                    setNextButtonAction(null)
                }

            }

        }


        // Sets an empty action for the Previous button.
        setPrevButtonAction {

        }

        setNextButtonTitle(getString(R.string.confirm_reservation))


    }


    fun emailValidator(email: String): Boolean {
        val pattern = Pattern.compile("(.{2,})@(.{2,})\\.(.{2,})")
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

}
