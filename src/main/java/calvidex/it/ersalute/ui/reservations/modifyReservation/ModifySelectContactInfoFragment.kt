/*
 * Shows the contact-info step of modifying a reservation: it lists the selected availabilities as
 * cards, pre-fills e-mail and phone, and then confirms the change. It gets the
 * ModifyReservationViewModel from the activity, so the selected encounters and the contact fields
 * it stores are shared with the other steps. If any selected availability carries a patient
 * warning, the next button stays disabled until the checkbox is ticked. Confirming checks the
 * contact fields, then either opens ConfirmModifyDialogFragment or calls changeReservation
 * directly. A pending modifyReservationState event moves the flow on to the recap step.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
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

/**
 * contact info modify selection screen
 */

class ModifySelectContactInfoFragment: InnerStep() {

    /**
     * Set only in onViewCreated, and only when the fragment is attached to an activity; until then
     * every use of it is a null-safe no-op.
     */
    private var reservationViewModel: ModifyReservationViewModel? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_new_reservation_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // The provider is scoped to the activity, so every step in the same activity gets the
            // same view model instance.
            reservationViewModel = ViewModelProvider(it, AndroidViewModelFactory())
            .get(ModifyReservationViewModel::class.java)

            // Each emission inflates one card per entry and appends it to the subheading
            // container.
            reservationViewModel?.getSelectedEncounters()?.observe(viewLifecycleOwner, object : Observer<List<AvailabilitiesInfos>> {
                override fun onChanged(listenco: List<AvailabilitiesInfos>) {
                    for (encounter in listenco) {
                        var layout = layoutInflater.inflate(R.layout.adapter_availabilities_info_layout,
                            requireView().findViewById(R.id.root_avail) as ConstraintLayout,
                            false)
                        // Formats only the time of day, e.g. a start at 14:05 shows as "14:05";
                        // the date comes from formatToDefaultString.
                        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                        // The first contained resource of type Appointment supplies the start time
                        // for both the date and the hour text.
                        val p = encounter.disponibilita?.contained?.firstOrNull { it.resourceType == ResourceType.Appointment } as Appointment
                        val date = p.start.formatToDefaultString()
                        val ora = formatter.format(p.start)
                        layout.findViewById<TextView>(R.id.text_date).setText(date)
                        layout.findViewById<TextView>(R.id.text_hour).setText(ora)
                        layout.findViewById<TextView>(R.id.text_locations).setText(encounter.unitaErogante?.name.toString())
                        // The services text is "presso" plus the structure name, then the first
                        // address line of the unit (or empty), then one line per service holding
                        // its first coding display.
                        var text = "presso " + encounter.struttura?.name + '\n' + (encounter.unitaErogante?.address?.line?.firstOrNull()?.value ?: "") + '\n'
                        encounter.listaPrestazioni?.forEach {
                            text += "${it.code?.coding?.get(0)?.display} \n"
                        }
                        layout.findViewById<TextView>(R.id.text_services).setText(text)
                        // A null price hides the price view; otherwise it shows the price with a
                        // euro sign, e.g. 12.5 becomes "12.5€".
                        if (encounter.getPrice() == null )  {
                            layout.findViewById<TextView>(R.id.text_price).visibility = View.GONE

                        }
                        else {
                            layout.findViewById<TextView>(R.id.text_price).visibility = View.VISIBLE
                            layout.findViewById<TextView>(R.id.text_price).setText("${encounter.getPrice().toString()}€")
                        }
                        requireView().findViewById<LinearLayout>(R.id.subheading).addView(layout)
                    }
                }
            })

            reservationViewModel?.modifyReservationState?.observe(
                viewLifecycleOwner,
                Observer<Event<FHIRBundle>> { event ->
                    if (event.isPending()) {
                        findInnerNavController()?.navigate(ModifySelectContactInfoFragmentDirections.goToRecapO())
                        event.complete()
                    }
                })

            // Pre-fills the contact fields from the selected user so the user only edits what has
            // changed.
            requireView().findViewById<TextInputEditText>(R.id.text_email).setText(uiViewModel?.peekSelectedUser()?.getUserMail())
            requireView().findViewById<TextInputEditText>(R.id.text_number).setText(uiViewModel?.peekSelectedUser()?.getUserPhone())
        }

        var warning = ""

        // Reads the encounters' current value once; it is not observed, so later changes do not
        // rebuild the warning text.
        for (encounter in reservationViewModel?.getSelectedEncounters()?.value ?: emptyList()) {
            // The value of the first matching extension on each availability is added to the
            // warning text, one warning per line.
            val avv = encounter.disponibilita?.extension?.firstOrNull { it.url == "http://progetto-sole.it/fhir/avvertenza_cup_assistito"}?.value
            if (avv != null) {
                warning += avv
                warning += "\n"
            }
        }

        // With no warning, the warning text and checkbox are hidden and confirming is enabled at
        // once.
        if (warning.isEmpty()) {
            requireView().findViewById<TextView>(R.id.text_warning_encounter).visibility = View.INVISIBLE
            requireView().findViewById<CheckBox>(R.id.checkbox_informativa).visibility = View.INVISIBLE
            setNextButton()
        } else {
            requireView().findViewById<TextView>(R.id.text_warning_encounter).setOnClickListener (object : View.OnClickListener{
                override fun onClick(clicked: View) {
                    AlertDialog.Builder(view.context)
                        .setMessage(warning)
                        .setPositiveButton("Ok", object: DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.dismiss()
                            }
                        })
                        .show()
                }
            })

            // the next button stays disabled until the warning is acknowledged
            setNextButtonAction(null)
            // The box is cleared before its listener is attached, so it starts unchecked without
            // firing the listener.
            requireView().findViewById<CheckBox>(R.id.checkbox_informativa).isChecked = false
            requireView().findViewById<CheckBox>(R.id.checkbox_informativa)?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        setNextButton()
                    } else {
                        setNextButtonAction(null)
                    }
                }
            })
        }

        // The empty lambda installs a previous-button action that does nothing.
        setPrevButtonAction {
        }

        setNextButtonTitle(getString(R.string.confirm_reservation))
    }

    /**
     * Installs the confirm action. It first checks the contact fields, stores them and then either
     * asks for confirmation or submits the change.
     */
    private fun setNextButton() {
        setNextButtonAction {

            val mailValidation = requireView().findViewById<TextInputEditText>(R.id.text_email)?.text.toString()

            // Blocks submission if the e-mail fails emailValidator or the phone number is blank
            // after trimming.
            if (!emailValidator(mailValidation.trim()) || requireView().findViewById<TextInputEditText>(R.id.text_number)?.text.toString().trim().isBlank()) {
                AlertDialog.Builder(requireContext())
                    .setMessage("Inserire e-mail e numero di telefono validi")
                    .setPositiveButton("Ok", object: DialogInterface.OnClickListener{
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                        }
                    })
                    .show()
            }
            else {

                // The trimmed values are kept on the shared view model, where the confirmation
                // dialog path can read them.
                reservationViewModel?.emailContactInfo = requireView().findViewById<TextInputEditText>(R.id.text_email)?.text.toString().trim()
                reservationViewModel?.phoneContactInfo = requireView().findViewById<TextInputEditText>(R.id.text_number)?.text.toString().trim()


                // A regime of "01" needs explicit confirmation through the dialog; any other
                // regime submits immediately.
                if (reservationViewModel?.getAvailabilityInfos()?.getRegime() == "01") {
                    showDialog()
                } else {
                    // With no selected user, an empty Patient is passed instead.
                    reservationViewModel?.changeReservation(uiViewModel?.peekSelectedUser()?.userFHIR
                            ?: Patient(), requireView().findViewById<TextInputEditText>(R.id.text_email)?.text.toString().trim(), requireView().findViewById<TextInputEditText>(
                            R.id.text_number)?.text.toString().trim())
                }
            }
        }
    }

    private fun showDialog() {
        // Removes any fragment already tagged "dialog" in the same transaction, so only one
        // confirmation dialog with that tag is shown, and adds the transaction to the back stack
        // so back dismisses it.
        val ft = fragmentManager?.beginTransaction()
        fragmentManager?.findFragmentByTag("dialog")?.let { ft?.remove(it) }
        ft?.addToBackStack(null)
        ft?.let { ConfirmModifyDialogFragment().show(it, "dialog") }
    }

    override fun getToolbarTitle(): String = getString(R.string.change_label)

    private fun emailValidator(email: String): Boolean {
        val emailPattern = Pattern.compile("(.{2,})+@(.{2,})+\\.(.{2,})")
        val matcher = emailPattern.matcher(email)
        return matcher.matches()
    }


}
