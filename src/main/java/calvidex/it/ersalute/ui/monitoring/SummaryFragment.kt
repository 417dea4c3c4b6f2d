/*
 * Shows a summary of the monitoring data gathered so far and sends it when the user presses the
 * insert button. The three data objects are read once from activity-scoped view models when the
 * view is created; they are rendered as HTML text and later passed unchanged to sendDetection. The
 * result comes back through userViewModel.detectionState: a pending event is marked complete, a
 * time-stamped Detection is appended to the locally stored list, and a confirmation dialog is
 * shown. The view models must be fetched before the data is read, or every value falls back to an
 * empty default.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.monitoring.Detection
import calvidex.it.ersalute.model.monitoring.DetectionTemp
import calvidex.it.ersalute.model.monitoring.MedicalHistoryDataTemp
import calvidex.it.ersalute.model.monitoring.SerologicalTestTemp
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.ConfirmDialogFragment
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.utils.TextInputLayoutBindingAdapters
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SummaryFragment : BaseFragment(){
	/**
	 * Null until onViewCreated runs with an attached activity, and stays null if there is none.
	 */
	private var detectionViewModel: DetectionViewModel? = null
	private var medicalHistoryDataViewModel: MedicalHistoryDataViewModel? = null
	private var serologicalTestViewModel: SerologicalTestViewModel? = null
	private var userViewModel: UserViewModel? = null

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_summary, container, false)


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Scoping to the activity gives this fragment the same view model instances as the other
		// fragments of that activity, so it sees the data they filled in.
		activity?.let { activity ->
			userViewModel =
                ViewModelProviders.of(activity, AndroidViewModelFactory()).get(UserViewModel::class.java)
			detectionViewModel =
                ViewModelProviders.of(activity, AndroidViewModelFactory()).get(DetectionViewModel::class.java)
			medicalHistoryDataViewModel =
                ViewModelProviders.of(activity, AndroidViewModelFactory()).get(MedicalHistoryDataViewModel::class.java)
			serologicalTestViewModel =
                ViewModelProviders.of(activity, AndroidViewModelFactory()).get(SerologicalTestViewModel::class.java)

		}

		// Snapshot taken once: if the view model is null or its LiveData holds no value, a new
		// default object is used. Later changes to the LiveData do not reach this screen or the
		// data sent.
		val detectionTemp = detectionViewModel?.detectionTemp?.value ?: DetectionTemp()
		val medicalHistoryDataTemp =
            medicalHistoryDataViewModel?.medicalHistoryDataTemp?.value ?: MedicalHistoryDataTemp()
		val serologicalTestTemp =
            serologicalTestViewModel?.serologicalTestTemp?.value ?: SerologicalTestTemp()


		val dialogcontent: String = TextInputLayoutBindingAdapters.createSummaryText(detectionTemp, medicalHistoryDataTemp, serologicalTestTemp)
		// The two-argument fromHtml exists only from API 24 (N); older devices use the overload
		// with no image getter and no tag handler.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			requireView().findViewById<TextView>(R.id.summary).text = (Html.fromHtml(dialogcontent,Html.FROM_HTML_MODE_LEGACY))
		}else{
			requireView().findViewById<TextView>(R.id.summary).text =  (Html.fromHtml(dialogcontent, null, null))
		}

		// The observer is tied to the view lifecycle, so it is removed when the view is destroyed
		// and added again when the view is recreated.
		userViewModel?.detectionState?.observe(
            viewLifecycleOwner, Observer { event ->
				if (event.isPending()) {
					// complete() runs before the work, so the event is handled only while
					// isPending still reports true.
					event.complete()
					// store data localmente
					var detectionList = TextInputLayoutBindingAdapters.getDetections(requireContext())
					if (detectionList == null){
						// An empty list is used when nothing has been stored yet.
						detectionList = ArrayList()
					}
					val cofiFisc = detectionTemp.codiceFiscale
					// Each field is formatted from its own Date() in the default locale. For
					// example, at 09:05 the time is "09:05", and "MMM" gives the locale's short
					// month name.
					val daysaveDetection = SimpleDateFormat ("dd", Locale.getDefault()).format(Date())
					val monthaveDetection = SimpleDateFormat ("MMM", Locale.getDefault()).format(Date())
					val yearsaveDetection = SimpleDateFormat ("yyyy", Locale.getDefault()).format(Date())
					val timesaveDetection = SimpleDateFormat ("HH:mm", Locale.getDefault()).format(Date())
					detectionList.add(Detection(timesaveDetection,daysaveDetection,monthaveDetection,yearsaveDetection,cofiFisc))
					// The whole list, with the new entry at the end, is written back.
					TextInputLayoutBindingAdapters.storeDetections(requireContext(),detectionList)

					ConfirmDialogFragment().show(childFragmentManager, "dialog") //mostro dialog di conferma

                }
            })

        // Sends the same snapshot objects shown in the summary; storing and the dialog happen only
        // when detectionState answers.
        requireView().findViewById<AppCompatButton>(R.id.insert_detection)
            .setOnClickListener {
                userViewModel?.sendDetection(
                    detectionTemp,
                    medicalHistoryDataTemp,
                    serologicalTestTemp
                )
            }
	}



	override fun getToolbarTitle(): String = getString(R.string.monitoring_summary)

	/**
	 * Both are false, so the home button is shown neither as back nor as close.
	 */
	override fun showHomeAsBack(): Boolean = false

	override fun showHomeAsClose(): Boolean = false
}
