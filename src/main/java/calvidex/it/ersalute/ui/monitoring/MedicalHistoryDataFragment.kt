/*
 * Collects one monitoring step's symptom and exposure answers and hands them on to the serological
 * test step. Six symptom switches write their state into a view model scoped to the activity, and
 * that view model's validSwitch LiveData shows or hides the question about last-month symptoms.
 * Two tappable text fields open date pickers, and two other switches only show or hide their
 * groups. When the next button is pressed, every widget is read back into a
 * MedicalHistoryDataTemp, which is stored in the view model before navigating. The view model is
 * fetched first in onViewCreated because every listener and observer set up after it depends on
 * it.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.monitoring.MedicalHistoryDataTemp
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import java.util.Calendar
import java.util.Date

class MedicalHistoryDataFragment: InnerStep() {


    /**
     * Stays null if no activity is attached when onViewCreated runs; every safe call on it then
     * does nothing, so the switches stop updating shared state and the symptom group is never
     * shown.
     */
    private var medicalHistoryDataViewModel: MedicalHistoryDataViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_medical_history_data, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // Scoped to the activity, so any fragment asking the same activity gets this instance
            // and its stored answers.
            medicalHistoryDataViewModel = ViewModelProviders.of(it, AndroidViewModelFactory())
                .get(MedicalHistoryDataViewModel::class.java)
        }

        // Reuses answers stored earlier so that dates entered before reappear, or starts from a
        // blank object. This same object is changed in the next action and then handed back to the
        // view model.
        val medicalHistoryDataTemp = medicalHistoryDataViewModel?.medicalHistoryDataTemp?.value ?: MedicalHistoryDataTemp()

        // Each symptom switch pushes its state to the view model at once, which feeds validSwitch
        // below. The stored object is only written when the next button is pressed.
        requireView().findViewById<Switch>(R.id.serological_test_switch_1).setOnCheckedChangeListener { _, isChecked ->

            medicalHistoryDataViewModel?.febbre?.value = isChecked
        }
        requireView().findViewById<Switch>(R.id.serological_test_switch_2).setOnCheckedChangeListener { _, isChecked ->

            medicalHistoryDataViewModel?.tosse?.value = isChecked
        }
        requireView().findViewById<Switch>(R.id.serological_test_switch_3).setOnCheckedChangeListener { _, isChecked ->

            medicalHistoryDataViewModel?.diarrea?.value = isChecked
        }
        requireView().findViewById<Switch>(R.id.serological_test_switch_4).setOnCheckedChangeListener { _, isChecked ->

            medicalHistoryDataViewModel?.dispnea?.value = isChecked
        }
        requireView().findViewById<Switch>(R.id.serological_test_switch_5).setOnCheckedChangeListener { _, isChecked ->

            medicalHistoryDataViewModel?.perditaPeso?.value = isChecked
        }
        requireView().findViewById<Switch>(R.id.serological_test_switch_6).setOnCheckedChangeListener { _, isChecked ->

            medicalHistoryDataViewModel?.perditaOlfatto?.value = isChecked
        }

        // The next action checks this group's visibility to decide whether the radio answer is
        // recorded, so this observer controls whether sintomiUltimoMese ends up non-null.
        medicalHistoryDataViewModel?.validSwitch()?.observe(viewLifecycleOwner, Observer {

            if (it) {
                requireView().findViewById<Group>(R.id.group_sintomi_mese).visibility = View.VISIBLE
            } else {
                requireView().findViewById<Group>(R.id.group_sintomi_mese).visibility = View.GONE
            }
        })

        val dateEditText = requireView().findViewById<TextView>(R.id.text_edit_date)

        // Only the first stored date is shown; a null or empty list leaves the field blank.
        dateEditText.text = if (medicalHistoryDataTemp.dateEsposizioni.isNullOrEmpty()) "" else medicalHistoryDataTemp.dateEsposizioni?.get(0)

        val dateEditText2 = requireView().findViewById<TextView>(R.id.text_edit_date_2)


        dateEditText2.text = if (medicalHistoryDataTemp.dateFamiliareSintomi.isNullOrEmpty()) "" else medicalHistoryDataTemp.dateFamiliareSintomi?.get(0)


        // The picker opens on today's date. DatePicker months are zero-based, hence p2+1: picking
        // 5 March 2021 gives p1=2021, p2=2, p3=5, which are formatted as "2021", "03", "05" for
        // the date_format_yyyy_mm_dd resource.
        requireView().findViewById<TextView>(R.id.text_edit_date_2).setOnSingleClickListener {
            val c = Calendar.getInstance()
            val year: Int = c.get(Calendar.YEAR)
            val month: Int = c.get(Calendar.MONTH)
            val day: Int = c.get(Calendar.DAY_OF_MONTH)
            val dialog = DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(p0: DatePicker?, p1: Int, p2: Int, p3: Int) {
                    val editText = requireView().findViewById<TextView>(R.id.text_edit_date_2)
                    editText?.text = requireContext().getString(R.string.date_format_yyyy_mm_dd, String.format("%04d", p1), String.format("%02d", p2+1), String.format("%02d", p3))
                }
            }, year, month, day)
            Date(Calendar.getInstance().timeInMillis - 1000) //Prende la data di oggi
            dialog.show()
        }



        // Works like the picker above but fills the exposure-date field, whose text later becomes
        // dateEsposizioni.
        requireView().findViewById<TextView>(R.id.text_edit_date).setOnSingleClickListener {
            val c = Calendar.getInstance()
            val year: Int = c.get(Calendar.YEAR)
            val month: Int = c.get(Calendar.MONTH)
            val day: Int = c.get(Calendar.DAY_OF_MONTH)
            val dialog = DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(p0: DatePicker?, p1: Int, p2: Int, p3: Int) {
                    val editText = requireView().findViewById<TextView>(R.id.text_edit_date)
                    editText?.text = requireContext().getString(R.string.date_format_yyyy_mm_dd, String.format("%04d", p1), String.format("%02d", p2+1), String.format("%02d", p3))
                }
            }, year, month, day)
            Date(Calendar.getInstance().timeInMillis - 1000)//Prende la data di oggi
            dialog.show()
        }


        // These two switches only toggle their groups' visibility; they write nothing to the view
        // model or the stored object.
        requireView().findViewById<Switch>(R.id.switch_covid1).setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                requireView().findViewById<Group>(R.id.group_covid1_goned).visibility = View.VISIBLE
            } else {
                requireView().findViewById<Group>(R.id.group_covid1_goned).visibility = View.GONE
            }
        }

        requireView().findViewById<Switch>(R.id.switch_covid2).setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                requireView().findViewById<Group>(R.id.group_covid2_goned).visibility = View.VISIBLE
            } else {
                requireView().findViewById<Group>(R.id.group_covid2_goned).visibility = View.GONE
            }
        }

        setNextButtonTitle(null)
        setPrevButtonAction {  }

        // Values are read from the widgets at tap time, not from the view model's LiveData, so the
        // saved object matches the screen as it is now.
        setNextButtonAction {

            val editText = requireView().findViewById<TextView>(R.id.text_edit_date)

            val text1 = editText.text.toString()
            val editText2 = requireView().findViewById<TextView>(R.id.text_edit_date_2)

            val text2 = editText2.text.toString()

            medicalHistoryDataTemp.F = requireView().findViewById<Switch>(R.id.serological_test_switch_1).isChecked
            medicalHistoryDataTemp.T = requireView().findViewById<Switch>(R.id.serological_test_switch_2).isChecked
            medicalHistoryDataTemp.D1 = requireView().findViewById<Switch>(R.id.serological_test_switch_3).isChecked
            medicalHistoryDataTemp.D2 = requireView().findViewById<Switch>(R.id.serological_test_switch_4).isChecked
            medicalHistoryDataTemp.PP = requireView().findViewById<Switch>(R.id.serological_test_switch_5).isChecked
            medicalHistoryDataTemp.AO = requireView().findViewById<Switch>(R.id.serological_test_switch_6).isChecked

            // The index of the checked button inside choose_ultimo_mese decides the answer, and
            // only index 0 gives true. With nothing checked, checkedRadioButtonId is -1,
            // findViewById returns null and indexOfChild gives -1, so the answer is false. A
            // hidden group gives null.
            medicalHistoryDataTemp.sintomiUltimoMese = if (requireView().findViewById<Group>(R.id.group_sintomi_mese).visibility == View.VISIBLE) {
                (requireView().findViewById<RadioGroup>(R.id.choose_ultimo_mese).indexOfChild(view.findViewById(requireView().findViewById<RadioGroup>(R.id.choose_ultimo_mese).checkedRadioButtonId))).toString() == "0"

            } else {
                null
            }

            // A non-empty field replaces the list with that single date, while an empty field
            // keeps whatever list the object already held.
            if(text1.isNotEmpty()) {medicalHistoryDataTemp.dateEsposizioni = arrayListOf(text1) }

            if (text2.isNotEmpty()) { medicalHistoryDataTemp.dateFamiliareSintomi = arrayListOf(text2) }



            // The object is saved before navigating, so the shared view model holds these answers
            // by the time the next destination appears.
            medicalHistoryDataViewModel?.setMedicalHistoryDataTemp(medicalHistoryDataTemp)

            findNavController().navigate(R.id.goToSerologicalTest)

        }
    }
    /**
     * The toolbar title comes from a string resource.
     */
    override fun getToolbarTitle(): String {

        return getString(R.string.monitoring_medical_history_data_label)
    }
}
