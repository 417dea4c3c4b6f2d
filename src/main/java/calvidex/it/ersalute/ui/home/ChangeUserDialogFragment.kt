/*
 * Shows a dialog that lists the logged-in user and the patients in `assistedUserState` as radio
 * buttons in one `RadioGroup`. On OK it stores the picked patient in the activity-scoped
 * `UIViewModel` and passes that patient's identifier to an optional callback. Both view models
 * come from the activity, so the dialog shares their state with the activity's other screens. The
 * pick is kept in `currentSelectedPatient`, which only a click on a radio button sets.
 */
package calvidex.it.ersalute.ui.home

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.UIViewModel
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import org.hl7.fhir.instance.model.Patient

class ChangeUserDialogFragment(private val onUserChangedListener: ((String) -> Unit)? = null) : DialogFragment() {
    /**
     * Stays null until a radio button is clicked; while it is null, OK only dismisses the dialog.
     */
    var currentSelectedPatient: Patient? = null
    private var userViewModel: UserViewModel? = null
    var uiViewModel: UIViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_fragment_choose_user, container, false)
        // Clears the window background, so only the inflated layout is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            // Scoped to the activity, so these are the same instances the activity's other
            // fragments get.
            userViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(UserViewModel::class.java)
            uiViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(UIViewModel::class.java)
        }
        context?.let { ctx ->
            val user =  userViewModel?.userState?.value?.value
            val surname = user?.name?.firstOrNull()?.family?.firstOrNull()?.valueNotNull
            val name = user?.name?.firstOrNull()?.given?.firstOrNull()?.valueNotNull
            // If a name part is missing, the interpolation writes the literal "null", e.g. a user
            // with no given name is shown as "null" followed by the surname.
            val fullName = "$name $surname"
            val rb = RadioButton(ctx)
            rb.id = View.generateViewId()
            rb.text = fullName
            rb.setOnSingleClickListener { _ ->
                currentSelectedPatient = user
            }
            // Pre-checks the button whose first identifier matches the stored selection; this does
            // not set `currentSelectedPatient`, so a pre-checked entry still needs a click.
            rb.isChecked = user?.identifier?.firstOrNull()?.value == uiViewModel?.peekSelectedUserId()
            val targetLayout: RadioGroup? = requireView().findViewById(R.id.group_select)
            targetLayout?.addView(rb)
            // Each emission appends one button per assisted patient after the logged-in user's
            // button; this code never removes buttons added earlier.
            userViewModel?.assistedUserState?.observe(viewLifecycleOwner) {
                it.value.forEach { patient ->
                    val rb = RadioButton(ctx)
                    val surname = patient.name?.firstOrNull()?.family?.firstOrNull()?.valueNotNull
                    val forename = patient.name?.firstOrNull()?.given?.firstOrNull()?.valueNotNull

                    val patientFullName = "$forename $surname"

                    rb.id = View.generateViewId()
                    rb.text = patientFullName
                    rb.setOnSingleClickListener { _ ->
                        currentSelectedPatient = patient
                    }
                    rb.isChecked = patient.identifier?.firstOrNull()?.value == uiViewModel?.peekSelectedUserId()
                    val targetLayout: RadioGroup? = requireView().findViewById(R.id.group_select)
                    targetLayout?.addView(rb)
                }

            }

        }
        val okButton: AppCompatButton = requireView().findViewById(R.id.button_ok)
        okButton.setOnSingleClickListener {
            // Reached only after a click; the listener gets an empty string when the patient has
            // no identifier with the matching system.
            currentSelectedPatient?.let {
                activity?.let { owner ->
                    ViewModelProvider(owner, AndroidViewModelFactory()).get(UIViewModel::class.java)
                        ?.setCurrentSelectedUser(it)
                }
                // Reports the patient's tax code (codice fiscale) identifier
                onUserChangedListener?.invoke(it.identifier?.firstOrNull { idf -> idf.system == "http://mef.gov.it/cf"}?.value?:"")
            }
            // Runs whether or not a patient was picked.
            dismiss()
        }
        val cancelButton: AppCompatButton = requireView().findViewById(R.id.button_cancel)
        cancelButton.setOnSingleClickListener {
            dismiss()
        }

    }






}
