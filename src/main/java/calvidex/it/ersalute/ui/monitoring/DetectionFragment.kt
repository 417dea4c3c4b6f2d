/*
 * Collects a person's details (fiscal code, phone, health insurance card, healthcare company and
 * role, postal code, work place) and keeps them in an activity-scoped DetectionViewModel. When the
 * view is created it reads the stored DetectionTemp, or a new one, and restores which optional
 * field groups are shown. It then attaches spinner listeners that toggle those groups. The
 * next-button action copies the fields into that same DetectionTemp, hands it back to the view
 * model and navigates onward. A barcode scan started from the scan icon fills the fiscal code
 * field through the view model's scanState.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.monitoring.DetectionTemp
import calvidex.it.ersalute.ui.adapters.GenericStringSpinnerAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.HEALTHCARE_COMPANY
import calvidex.it.ersalute.utils.HEATHCARE_ROLE
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.google.zxing.integration.android.IntentIntegrator

class DetectionFragment : InnerStep() {
    /**
     * Stays null if the fragment has no activity, and every use below goes through a safe call. In
     * that case nothing is saved, no scan updates arrive, and a fresh DetectionTemp is used.
     */
    private var detectionViewModel: DetectionViewModel? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?  = inflater.inflate(R.layout.fragment_detection, container, false)


    override fun getToolbarTitle() = getString(R.string.monitoring_detection_label)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // Scoped to the activity, so the same instance and its detectionTemp survive
            // navigating to the next step and back.
            detectionViewModel = ViewModelProviders
                .of(it, AndroidViewModelFactory())
                .get(DetectionViewModel::class.java)
        }

        // Read once per view creation. The next-button action mutates this same object, so new
        // input is written over the values saved earlier.
        val detectionTemp = (detectionViewModel?.detectionTemp
            ?.value) ?: DetectionTemp()

        val spinner = view.findViewById<Spinner>(R.id.edit_healthcare_company)
        // The spinner shows the map's keys. The next-button action looks the selected key up in
        // the same map to get the stored value.
        spinner.adapter = GenericStringSpinnerAdapter(HEALTHCARE_COMPANY.keys.toList(), view.context)

        // The listener is attached 500 ms later. The spinner's first selection callback after
        // layout then finds no listener, so it does not override the visibility restored below.
        // It is attached to this view's spinner, which may be gone from the screen by then.
        requireView().findViewById<Spinner>(R.id.edit_healthcare_company).postDelayed(Runnable {
            view.findViewById<Spinner>(R.id.edit_healthcare_company)?.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapter: AdapterView<*>?,
                        selectedView: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Choosing "Nessuna delle precedenti" shows group_goned, and any other
                        // entry hides it. The cast relies on the adapter set above.
                        if ((adapter?.adapter as GenericStringSpinnerAdapter).getItem(position) == "Nessuna delle precedenti") {
                            requireView().findViewById<Group>(R.id.group_goned).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<Group>(R.id.group_goned).visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
        }, 500L)

        val spinnerRoles = view.findViewById<Spinner>(R.id.edit_role_selection)
        spinnerRoles.adapter = GenericStringSpinnerAdapter(HEATHCARE_ROLE.keys.toList(), view.context)

        requireView().findViewById<Spinner>(R.id.edit_role_selection).postDelayed(Runnable {
            // Mirrors the company spinner. It is attached after the same 500 ms delay, and
            // choosing "ALTRO" shows group_other_role_goned while any other entry hides it.
            view.findViewById<Spinner>(R.id.edit_role_selection)?.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapter: AdapterView<*>?,
                        selectedView: View?,
                        position: Int,
                        id: Long
                    ) {
                        if ((adapter?.adapter as GenericStringSpinnerAdapter).getItem(position) == "ALTRO") {
                            requireView().findViewById<Group>(R.id.group_other_role_goned).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<Group>(R.id.group_other_role_goned).visibility = View.GONE
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
        }, 500L)


        setPrevButtonAction(null)
        setNextButtonTitle(null)
        // Reads every field only when the button is pressed and stores blank text as null. It also
        // records both group visibilities so they can be restored on return, then navigates to the
        // medical-history step.
        setNextButtonAction {
            val fiscalCode = requireView().findViewById<EditText>(R.id.edit_fiscalcode).text?.toString()
            val phoneNumber = requireView().findViewById<EditText>(R.id.edit_phone_number).text?.toString()
            val healthInsuranceCard = requireView().findViewById<EditText>(R.id.edit_health_insurance_card).text?.toString()

            // selectedItem is used directly as the map key, so no selection or an item that is not
            // a key yields null.
            val healthcareCompany = HEALTHCARE_COMPANY[requireView().findViewById<Spinner>(R.id.edit_healthcare_company).selectedItem]
            val role = HEATHCARE_ROLE[requireView().findViewById<Spinner>(R.id.edit_role_selection).selectedItem]
            val otherRole = requireView().findViewById<EditText>(R.id.edit_other_role).text?.toString()
            val postalCode = requireView().findViewById<EditText>(R.id.edit_postal_code).text?.toString()
            val workPlace = requireView().findViewById<EditText>(R.id.edit_work_place).text?.toString()

            detectionTemp.run {
                codiceFiscale = if (fiscalCode.isNullOrEmpty()) null else fiscalCode
                numeroTelefono = if (phoneNumber.isNullOrEmpty()) null else phoneNumber
                tesseraSanitaria = if (healthInsuranceCard.isNullOrEmpty()) null else healthInsuranceCard
                // An empty mapped value is stored as null, in the same way as blank text fields.
                codiceAsl = if (healthcareCompany?.isEmpty() == true) null else healthcareCompany
                codiceRuolo = if (role?.isEmpty() == true) null else role.toString()
                descAltroRuolo = if (otherRole.isNullOrEmpty()) null else otherRole
                cap = if (postalCode.isNullOrEmpty()) null else postalCode
                luogo = if (workPlace.isNullOrEmpty()) null else workPlace
                // These flags are what the restore block below reads the next time this view is
                // created.
                gGisVisible = requireView().findViewById<Group>(R.id.group_goned).visibility == View.VISIBLE
                oGisVisible = requireView().findViewById<Group>(R.id.group_other_role_goned).visibility == View.VISIBLE

                detectionViewModel?.setDetectionTemp(this)
            }
            findNavController().navigate(R.id.goToMedicalHistoryData)
        }


        // Runs before the delayed listeners are attached, so a null or false flag keeps the group
        // hidden until the user changes a selection.
        if(detectionTemp.gGisVisible == true)
            requireView().findViewById<Group>(R.id.group_goned).visibility = View.VISIBLE
        else
            requireView().findViewById<Group>(R.id.group_goned).visibility = View.GONE
        if(detectionTemp.oGisVisible == true)
            requireView().findViewById<Group>(R.id.group_other_role_goned).visibility = View.VISIBLE
        else
            requireView().findViewById<Group>(R.id.group_other_role_goned).visibility = View.GONE


        // Observed with viewLifecycleOwner, so the observer is removed when this view is
        // destroyed. Only a non-empty second element of the scan value overwrites the fiscal code
        // field.
        detectionViewModel?.let { viewModel ->
            viewModel.scanState?.observe(viewLifecycleOwner, Observer { scanResult ->
                if (!scanResult.value?.second.isNullOrEmpty()) {
                    requireView().findViewById<EditText>(R.id.edit_fiscalcode).setText(scanResult.value?.second)
                }
            })
        }

        requireView().findViewById<ImageButton>(R.id.icon_scan).setOnSingleClickListener {
            // The integrator is built on the activity, so the scan result is returned to the
            // activity, not to this fragment.
            IntentIntegrator(requireActivity()).initiateScan()
        }
    }
}
