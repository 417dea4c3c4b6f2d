/*
 * Lets the user cancel a reservation through a form. Checking a service regime in the radio group
 * asks the activity-scoped CancelReservationViewModel for organizations. Its organizationsState
 * observer fills the spinner, with a placeholder at index 0, and unlocks the input fields. Text
 * watchers, the agreement checkbox and the spinner listener all call checkValidForm, which reads
 * the fields and the view model's selectedOrganization to enable the search button. Searching
 * stores the form, then calls getReservation. The reservationState observer then navigates to the
 * confirmation screen.
 */
package calvidex.it.ersalute.ui.reservations.cancelReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.ERSpinnerAdapter
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import org.hl7.fhir.instance.model.Organization

class CancelReservationFragment : BaseFragment() {

    // viewModel to check the state of the fragment
    private var reservationViewModel: CancelReservationViewModel? = null

    // spinner adapter for the list of organizations
    private var adapter: ERSpinnerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cancel_reservation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Local variable captured by both the radio-group listener and the search click handler.
        // It stays empty until a regime is checked, and search refuses to proceed while it is
        // empty.
        var regimi: List<String> = listOf()
        // Setup runs only while the fragment is attached to an activity, which also serves as the
        // ViewModel scope. If the activity is null, only the final checkValidForm call runs.
        activity?.let {

            // The spinner gets an empty adapter up front, so it has one before any organizations
            // are loaded. The observer replaces it later.
            adapter = ERSpinnerAdapter(listOf(), view.context)

            view.findViewById<Spinner>(R.id.spinner_org).adapter = adapter

            // The inputs stay locked until an organization list arrives. They are unlocked
            // together in the organizationsState observer.
            view.findViewById<EditText>(R.id.edit_email).isEnabled = false
            view.findViewById<EditText>(R.id.edit_fiscalcode).isEnabled = false
            view.findViewById<EditText>(R.id.edit_reservazion_code).isEnabled = false
            view.findViewById<CheckBox>(R.id.check_agreement).isEnabled = false

            // est. i text changed listeners
            view.findViewById<EditText>(R.id.edit_email)
                .addTextChangedListener(object : TextWatcher {
                    // Each of the three watchers only re-evaluates the button state after every
                    // edit. The other two callbacks are intentionally empty.
                    override fun afterTextChanged(s: Editable?) {
                        checkValidForm(view)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                })

            view.findViewById<EditText>(R.id.edit_fiscalcode)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        checkValidForm(view)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                })

            view.findViewById<EditText>(R.id.edit_reservazion_code)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        checkValidForm(view)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                })

            // Labels and checkbox are dimmed to half opacity to match the disabled inputs. They
            // are restored to 1 when organizations load.
            view.findViewById<TextView>(R.id.label_mail).alpha = 0.5f
            view.findViewById<TextView>(R.id.label_fiscalcode).alpha = 0.5f
            view.findViewById<TextView>(R.id.label_reservation).alpha = 0.5f
            view.findViewById<CheckBox>(R.id.check_agreement).alpha = 0.5f

            // ViewModel
            reservationViewModel =
                ViewModelProviders.of(it, AndroidViewModelFactory())[CancelReservationViewModel::class.java]

            reservationViewModel?.organizationsState
                ?.observe(viewLifecycleOwner, Observer { organizations ->
                    if (organizations.isPending()) {
                        // toMutableList gives a new list, so the placeholder is inserted without
                        // altering the state's own list.
                        val value = organizations.value.toMutableList()

                        // create a placeholder organization for the spinner
                        val org = Organization()
                        org.name = "SELEZIONA UN AZIENDA"
                        // The placeholder sits at index 0, so real organizations start at position
                        // 1. For example, [placeholder, A, B] maps position 2 to B.
                        value.add(0, FHIRBundle.FHIREntry(org))

                        // set the adapter and its list to the spinner
                        adapter = ERSpinnerAdapter(value, view.context)
                        // Swapping in a new adapter makes the placeholder at position 0 the shown
                        // item again.
                        view.findViewById<Spinner>(R.id.spinner_org).adapter = adapter

                        view.findViewById<EditText>(R.id.edit_email).isEnabled = true
                        view.findViewById<EditText>(R.id.edit_fiscalcode).isEnabled = true
                        view.findViewById<EditText>(R.id.edit_reservazion_code).isEnabled =
                            true
                        view.findViewById<CheckBox>(R.id.check_agreement).isEnabled = true
                        view.findViewById<TextView>(R.id.label_mail).alpha = 1f
                        view.findViewById<TextView>(R.id.label_fiscalcode).alpha = 1f
                        view.findViewById<TextView>(R.id.label_reservation).alpha = 1f
                        view.findViewById<CheckBox>(R.id.check_agreement).alpha = 1f
                        // wait before attaching the selection listener to the spinner
                        view.findViewById<Spinner>(R.id.spinner_org).postDelayed(
                            {
                                // listener to store the checked organization
                                view.findViewById<Spinner>(R.id.spinner_org)
                                    ?.onItemSelectedListener =
                                    object : AdapterView.OnItemSelectedListener {
                                        // This listener is attached through postDelayed 500 ms
                                        // after the adapter swap. Any selection event in that
                                        // window is not recorded in the view model.
                                        override fun onItemSelected(
                                            parent: AdapterView<*>?,
                                            itemView: View?,
                                            position: Int,
                                            id: Long
                                        ) {
                                            // if we don't select the empty voice we can continue
                                            val adapter = parent?.adapter as ERSpinnerAdapter
                                            // Any position above 0 is a real organization. Its
                                            // FHIREntry resource is cast to Organization and
                                            // stored as the selection.
                                            if (position > 0) {
                                                reservationViewModel?.setSelectedOrganization(
                                                    (adapter.getItem(position) as FHIRBundle.FHIREntry).resource as Organization)
                                                checkValidForm(view)
                                            } else { // the placeholder is selected: clear the selection
                                                // Choosing the placeholder clears the selection, so
                                                // checkValidForm disables the search button.
                                                reservationViewModel?.setSelectedOrganization(
                                                    null)
                                                checkValidForm(view)
                                            }
                                        }

                                        // The stored selection is left unchanged when nothing is
                                        // selected.
                                        override fun onNothingSelected(parent: AdapterView<*>?) {

                                        }

                                    }
                            }, 500L
                        )
                        // Marks the emission as handled so a replay does not rebuild the spinner
                        // and reset the selection.
                        organizations.complete()
                    }
                })

            // The same pending/complete pattern ensures a single reservation result triggers
            // navigation only once.
            reservationViewModel?.reservationState
                ?.observe(viewLifecycleOwner, Observer { reservation ->
                    if (reservation.isPending()) {
                        // go to the cancellation confirmation
                        findNavController().navigate(CancelReservationFragmentDirections.goToConfirmCancel())
                        reservation.complete()
                    }
                })

            // The radio group is cleared before its listener is attached, so no organization
            // request fires here.
            view.findViewById<RadioGroup>(R.id.choose_service)?.clearCheck()

            view.findViewById<RadioGroup>(R.id.choose_service)
                ?.setOnCheckedChangeListener { radioGroup, i ->
                    regimi = if (i == R.id.checkbox_SSN) listOf("01", "03") else listOf("02")
                    reservationViewModel?.getOrganizations(regimi)
                }

            // Re-evaluate the button state on every toggle of the agreement checkbox.
            view.findViewById<CheckBox>(R.id.check_agreement).setOnClickListener {
                checkValidForm(view)
            }

            // Values are read as raw text at click time.
            view.findViewById<Button>(R.id.button_search).setOnSingleClickListener {
                val email = view.findViewById<EditText>(R.id.edit_email).text.toString()
                val fiscalcode = view.findViewById<EditText>(R.id.edit_fiscalcode).text.toString()
                val reservation =
                    view.findViewById<EditText>(R.id.edit_reservazion_code).text.toString()
                val agreement = view.findViewById<CheckBox>(R.id.check_agreement).isChecked

                // The agreement is checked before the fields. The field rules here are stricter
                // than checkValidForm: a field holding only spaces passes isNotEmpty and enables
                // the button, but isNullOrBlank rejects it here.
                if (agreement) {
                    if (regimi.isNotEmpty()
                        && !email.isNullOrBlank()
                        && !fiscalcode.isNullOrBlank()
                        && !reservation.isNullOrBlank()
                    ) {
                        // set the form data
                        reservationViewModel?.setCancelReservationForm(
                            email,
                            fiscalcode,
                            reservation
                        )
                        // request the reservation
                        reservationViewModel?.getReservation(regimi)
                    } else { // alert the user that he has to fill all forms
                        AlertDialog.Builder(context)
                            .setMessage("Devi valorizzare tutti i campi per proseguire")
                            .setPositiveButton("Ok") { dialog, _ -> dialog.dismiss() }
                            .show()
                    }
                } else { // alert the user that he has to accept the agreement
                    AlertDialog.Builder(context)
                        .setMessage("Devi accettare l'informativa sul trattamento dei dati per proseguire")
                        .setPositiveButton("Ok") { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }
        }
        // Sets the initial button state. It is disabled at first because the agreement checkbox
        // starts unchecked.
        checkValidForm(view)
    }


    /**
     * CHANGE THE ENABLED STATE OF THE NEXT BUTTON
     * @param view: the body view to get the controls
     */
    private fun checkValidForm(view: View) {
        // The button is enabled only when the agreement is checked, an organization other than the
        // placeholder is stored in the view model, and all three fields are non-empty. Whitespace
        // counts as content here.
        val agreement = view.findViewById<CheckBox>(R.id.check_agreement).isChecked
        val enabled = agreement &&
                reservationViewModel?.selectedOrganization != null &&
                view.findViewById<EditText>(R.id.edit_email).text.isNotEmpty()
                && view.findViewById<EditText>(R.id.edit_fiscalcode).text.isNotEmpty()
                && view.findViewById<EditText>(R.id.edit_reservazion_code).text.isNotEmpty()

        // Called from every input change, so the button always reflects the current form.
        view.findViewById<Button>(R.id.button_search).isEnabled = enabled
    }

    // get the toolbar's title
    override fun getToolbarTitle() = "Disdici prenotazione"

}
