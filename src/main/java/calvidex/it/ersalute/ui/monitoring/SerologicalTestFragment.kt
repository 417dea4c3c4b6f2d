/*
 * Collects one step of a serological test entry: the date and time of the reading, a validity
 * choice, the IgG and IgM results and an optional photo. The view model comes from the activity
 * scope, so its SerologicalTestTemp outlives this fragment. Its current value prefills the date
 * and time fields, and the same object is filled in and written back when the next button is
 * pressed. A bitmap delivered through the view model's imageState is turned into a Base64 PNG and
 * held until that moment.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.monitoring.Allegato
import calvidex.it.ersalute.model.monitoring.Esiti
import calvidex.it.ersalute.model.monitoring.SerologicalTestTemp
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.utils.REQUEST_PICTURE
import calvidex.it.ersalute.utils.TextInputLayoutBindingAdapters
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.provider.MediaStore.EXTRA_SCREEN_ORIENTATION
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Date
import pub.devrel.easypermissions.EasyPermissions

class SerologicalTestFragment : InnerStep() {


    /**
     * This is null only if the fragment has no activity when the view is created, and every use
     * goes through a safe call.
     */
    private var serologicalTestViewModel: SerologicalTestViewModel? = null
    /**
     * Holds the Base64 text of the last picture received. It stays empty if none arrives and is
     * read only by the next action.
     */
    private var base64Image = ""


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_serological_test, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            serologicalTestViewModel = ViewModelProviders.of(
                    it,
                    AndroidViewModelFactory()
            ).get(SerologicalTestViewModel::class.java)
        }

        // Falls back to a fresh SerologicalTestTemp when the view model holds no value yet.
        val serologicalTestTemp = serologicalTestViewModel?.serologicalTestTemp?.value ?: SerologicalTestTemp()

        // Only a pending state is handled: complete() is called and then value!! is converted,
        // which throws if a pending state carries no bitmap.
        serologicalTestViewModel?.imageState?.observe(viewLifecycleOwner, Observer {
            image -> if (image.isPending()) {
                image.complete()
                this.base64Image = this.convertImageFileToBase64(image.value!!)
            }
        })

        // A null or empty stored date leaves the field blank, so coming back to this step shows
        // what was saved before.
        requireView().findViewById<TextView>(R.id.text_edit_date_relevation).text =
                if (!serologicalTestTemp.dataRilevamento.isNullOrEmpty())
                    serologicalTestTemp.dataRilevamento
                else
                    ""

        requireView().findViewById<TextView>(R.id.text_edit_date_2_relevation).text =
                if (!serologicalTestTemp.oraRilevamento.isNullOrEmpty())
                    serologicalTestTemp.oraRilevamento
                else
                    ""

        requireView().findViewById<ImageButton>(R.id.link_serological_test_lancing).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://guide.example/guida-per-il-test-sierologico-android"))
            startActivity(browserIntent)
        }

        // The picker opens on today's date, not on the date already in the field.
        requireView().findViewById<TextView>(R.id.text_edit_date_relevation).setOnClickListener {

            val year: Int
            val month: Int
            val day: Int

            val c = Calendar.getInstance()

            year = c.get(Calendar.YEAR)
            month = c.get(Calendar.MONTH)
            day = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                    requireContext(),
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        requireView().findViewById<TextView>(R.id.text_edit_date_relevation)?.text =
                                requireContext().getString(
                                        R.string.date_format_yyyy_mm_dd,
                                        String.format("%04d", year),
                                        String.format("%02d", (monthOfYear + 1)),
                                        String.format("%02d", dayOfMonth)
                                )
                    },
                    year,
                    month,
                    day
            )
            val c1 = Calendar.getInstance()
            val currentDate = Date(c1.timeInMillis - 1000)

            datePickerDialog.show()
        }

        requireView().findViewById<TextView>(R.id.text_edit_date_2_relevation).setOnClickListener {

            // The picker starts at the hour and minute that pair extracts from the field's current
            // text, or from an empty string when there is no text.
            val (hour, minute) = TextInputLayoutBindingAdapters.pair(
                    (requireView().findViewById<TextView>(R.id.text_edit_date_2_relevation)
                            ?.text?.toString() ?: "")
            )

            // Runs in 24-hour mode, so picking 9:05 writes 09:05, which is the text stored as
            // oraRilevamento.
            val timePickerDialog = TimePickerDialog(context,
                    TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        val time = String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute)
                        requireView().findViewById<TextView>(R.id.text_edit_date_2_relevation).text = time
                    }, hour, minute, true)
            timePickerDialog.show()
        }

        requireView().findViewById<AppCompatButton>(R.id.button_take_a_picture).setOnClickListener {
            activity?.let {
                // Without the camera permission only the rationale toast appears. No permission
                // request is made here.
                if (!EasyPermissions.hasPermissions(requireContext(), Manifest.permission.CAMERA)) {
                    Toast.makeText(it, R.string.camera_rationale, Toast.LENGTH_LONG).show()

                } else {
                    val takePictureIntent = Intent(ACTION_IMAGE_CAPTURE).apply {
                        putExtra(EXTRA_SCREEN_ORIENTATION, SCREEN_ORIENTATION_LANDSCAPE)

                    }
                    // If no app can handle the capture intent, the click does nothing.
                    if (takePictureIntent.resolveActivity(it.packageManager) != null) {
                        // The picture comes back to the activity with request code REQUEST_PICTURE
                        it.startActivityForResult(takePictureIntent, REQUEST_PICTURE)
                    }
                }
            }
        }

        setNextButtonTitle(null)

        setPrevButtonAction {}

        setNextButtonAction {
            serologicalTestTemp.dataRilevamento = requireView().findViewById<TextView>(R.id.text_edit_date_relevation)?.text?.toString() ?: ""
            serologicalTestTemp.oraRilevamento = requireView().findViewById<TextView>(R.id.text_edit_date_2_relevation)?.text?.toString() ?: ""
            // Finds the position of the checked button in the group. With nothing checked the id
            // is -1, no view is found and indexOfChild gives -1. Only position 1, the second
            // button, makes valido true.
            val validation = requireView().findViewById<RadioGroup>(R.id.radio_group_validation)
                    ?.indexOfChild(view.findViewById(requireView().findViewById<RadioGroup>(R.id.radio_group_validation)?.checkedRadioButtonId ?: -1))
            serologicalTestTemp.valido = "$validation" == "1"
            // Compares the checked button's label with the literal Positivo, so the result depends
            // on the displayed text. With no selection the text becomes the string null and counts
            // as negative.
            val esitoIgG = requireView().findViewById<RadioGroup>(R.id.radio_group_igg)
                    ?.let { view.findViewById<TextView>(it.checkedRadioButtonId)?.text }
            val esitoIgGBoolean = "$esitoIgG" == "Positivo"

            val esitoIgM = requireView().findViewById<RadioGroup>(R.id.radio_group_igm)
                    ?.let { view.findViewById<TextView>(it.checkedRadioButtonId)?.text }
            val esitoIgMBoolean = "$esitoIgM" == "Positivo"
            serologicalTestTemp.esiti = Esiti(esitoIgGBoolean, esitoIgMBoolean)
            // There is always exactly one attachment, and without a picture it holds the empty
            // string.
            serologicalTestTemp.allegati = arrayListOf(Allegato(value = base64Image))
            // Saves the updated object to the shared view model before moving to the summary.
            serologicalTestViewModel?.setSerologicalTestTemp(serologicalTestTemp)
            findNavController().navigate(R.id.goToSummary)
        }
    }

    override fun getToolbarTitle(): String = getString(R.string.monitoring_serological_test_label)

    /**
     * PNG is lossless, so the quality of 100 has no effect. Base64.DEFAULT output includes line
     * breaks.
     */
    private fun convertImageFileToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

}
