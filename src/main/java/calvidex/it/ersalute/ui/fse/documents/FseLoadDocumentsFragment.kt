/*
 * Lets the user upload a document to the health record of the selected user, using a category
 * spinner filled from the server, a type spinner that follows the chosen category, a
 * category-specific card of extra fields, up to three date pickers and a file picker. Categories
 * are requested from an activity-scoped DocumentsViewModel in onViewCreated. When they arrive, the
 * spinners are filled and, half a second later, the category listener is attached, which swaps the
 * card and rebuilds the type list. The chosen type code, the picked dates and the picked file are
 * kept in fragment fields, and uploadDocument reads them once checkDocumento finds the required
 * ones filled. When the upload state emits, the user's document list is reloaded, and the arrival
 * of that list closes the form and shows a snackbar.
 */
package calvidex.it.ersalute.ui.fse.documents

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.request.UploadAltroRequest
import calvidex.it.ersalute.model.fse.request.UploadDocumentRequest
import calvidex.it.ersalute.model.fse.request.UploadPrescrizioneRequest
import calvidex.it.ersalute.model.fse.request.UploadRefertoRequest
import calvidex.it.ersalute.model.fse.request.UploadRicoveroRequest
import calvidex.it.ersalute.model.fse.request.UploadVaccinazioneRequest
import calvidex.it.ersalute.model.fse.response.DocumentFSEResponse
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.DocumentCategorySpinnerAdapter
import calvidex.it.ersalute.ui.adapters.DocumentTypeSpinnerAdapter
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.getFile
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.transition.TransitionManager

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.util.Calendar
import java.util.Date

class FseLoadDocumentsFragment : BaseFragment() {
    /**
     * Obtained through ViewModelProvider(activity), so the same instance is shared with any other
     * fragment of this activity that asks for DocumentsViewModel; it stays null if the fragment
     * has no activity in onViewCreated.
     */
    private var documentsViewModel: DocumentsViewModel? = null
    /**
     * Code of the chosen document type; it is set back to empty whenever the type placeholder is
     * selected, so checkDocumento then reports "-Tipo".
     */
    var typeDocumentCode: String = ""
    /**
     * The three dates hold strings shaped like "yyyy-MM-ddT00:00:00.00" once picked and stay empty
     * until then; only date is required by checkDocumento.
     */
    var date = ""
    var dateVaccination = ""
    var dateOther = ""
    /**
     * Set by onActivityResult from the picked content URI; it must be non-null for checkDocumento
     * to pass.
     */
    private var mFile: File? = null
    private var document: UploadDocumentRequest? = null
    private val c: Calendar = Calendar.getInstance()
    /**
     * Today's date, taken when the fragment is constructed, is the initial value of every date
     * picker; MONTH is zero-based, so March gives 2.
     */
    val year = c.get(Calendar.YEAR)
    val month = c.get(Calendar.MONTH)
    val day = c.get(Calendar.DATE)

    companion object {
        // Matched in onActivityResult to recognise the result of the file chooser started by
        // button_open_file.
        const val PICKFILE_REQUEST_CODE = 123
    }

    /**
     * Only inflates the form; every later lookup goes through requireView or the view passed to
     * onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_load_document_form, container, false)
    }

    /**
     * View model setup, its observers and the date pickers run only when an activity is attached,
     * while the two button listeners are always set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            documentsViewModel = ViewModelProvider(activity, AndroidViewModelFactory())[DocumentsViewModel::class.java]

            // The result comes back through documentTypeCathegoryState, observed below, which
            // fills both spinners.
            documentsViewModel?.getDocumentTypeCathegory()
            document = UploadDocumentRequest()

            documentsViewModel?.documentTypeCathegoryState?.observe(viewLifecycleOwner, { event ->
                if (event.isPending()) {
                    // Index 0 is a "choose category" placeholder (label as categoria), and the server
                    // categories follow it. Selecting it matches no branch, so no card is shown
                    // and no upload is sent.
                    var documentList: MutableList<DocumentFSEResponse.Payload.Result> = mutableListOf<DocumentFSEResponse.Payload.Result>(
                        DocumentFSEResponse.Payload.Result(categoria = resources.getString(R.string.choose_category_label))
                    )
                    var typeDocumentList: MutableList<DocumentFSEResponse.Payload.Result.TipoDocumento> = mutableListOf<DocumentFSEResponse.Payload.Result.TipoDocumento>(
                        DocumentFSEResponse.Payload.Result.TipoDocumento(descrizione = resources.getString(R.string.choose_typology_label))
                    )
                    // Server categories are appended after the placeholder, so server result i
                    // ends up at spinner position i + 1.
                    event.value.payload.results.mapTo(documentList) { it }
                    requireView().findViewById<Spinner>(R.id.spinner_category).adapter = DocumentCategorySpinnerAdapter(
                        documentList, view.context
                    )
                    requireView().findViewById<Spinner>(R.id.spinner_type).adapter = DocumentTypeSpinnerAdapter(
                        typeDocumentList, view.context
                    )
                    requireView().findViewById<Spinner>(R.id.spinner_category).isSelected = false
                    requireView().findViewById<Spinner>(R.id.spinner_type).isSelected = false
                    // Passing false selects position 0 without animation; together with the
                    // delayed listener, this keeps the form on the placeholders at start.
                    requireView().findViewById<Spinner>(R.id.spinner_category).setSelection(0, false)
                    requireView().findViewById<Spinner>(R.id.spinner_type).setSelection(0, false)
                    // The listener is attached later so the initial selection does not trigger it
                    requireView().findViewById<Spinner>(R.id.spinner_category).postDelayed({
                        // getView() rather than requireView() is used because this runs 500 ms
                        // later, when the view may already be destroyed; requireView would then
                        // throw, while the safe call just skips attaching.
                        getView()?.findViewById<Spinner>(R.id.spinner_category)
                            ?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                data: AdapterView<*>?,
                                selectedView: View?,
                                position: Int,
                                id: Long
                            ) {
                                // The adapter is cast to the concrete category adapter, so the
                                // spinner must keep that adapter for this cast to hold.
                                val item = (data?.adapter as DocumentCategorySpinnerAdapter).getItem(
                                    position
                                ) as DocumentFSEResponse.Payload.Result
                                val groupFrame = requireView().findViewById<CardView>(R.id.card_secondary_info)
                                // The transition is started before the card is cleared and
                                // refilled, so the removal and the new content animate together.
                                TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.layout_for_transition))
                                // Clearing first ensures the card holds at most one category
                                // layout; for a category outside the five branches it stays empty.
                                requireView().findViewById<CardView>(R.id.card_secondary_info).removeAllViews()
                                when (item.categoria) {
                                    "PRESCRIZIONE" -> {
                                        val v = layoutInflater.inflate(R.layout.card_documents_prescription, groupFrame, false)
                                        requireView().findViewById<CardView>(R.id.card_secondary_info).addView(v)
                                    }
                                    "RICOVERO" -> {
                                        val v = layoutInflater.inflate(R.layout.card_documents_recovery, groupFrame, false)
                                        requireView().findViewById<CardView>(R.id.card_secondary_info).addView(v)
                                    }
                                    "REFERTO" -> {
                                        val v = layoutInflater.inflate(R.layout.card_documents_report, groupFrame, false)
                                        requireView().findViewById<CardView>(R.id.card_secondary_info).addView(v)
                                    }
                                    "VACCINAZIONE" -> {
                                        val v = layoutInflater.inflate(R.layout.card_documents_vaccination, groupFrame, false)
                                        requireView().findViewById<CardView>(R.id.card_secondary_info).addView(v)
                                        val textDateVaccination = requireView().findViewById<TextView>(R.id.date_vaccination_text)
                                        // Wires the vaccination card's date field to the picker,
                                        // which stores into dateVaccination because the type
                                        // passed is "VACCINAZIONE".
                                        setDataPicker(activity,textDateVaccination,item.categoria)
                                    }
                                    "ALTRO" -> {
                                        val v = layoutInflater.inflate(R.layout.card_documents_other, groupFrame, false)
                                        requireView().findViewById<CardView>(R.id.card_secondary_info).addView(v)
                                        val textDateOther = requireView().findViewById<TextView>(R.id.date_other_text)
                                        // Same as for vaccination, but the value lands in
                                        // dateOther through the "ALTRO" case of setDataPicker.
                                        setDataPicker(activity,textDateOther,item.categoria)
                                    }
                                }
                                // The type list is rebuilt on every category change: the
                                // placeholder first, then the selected category's tipiDocumento.
                                typeDocumentList= mutableListOf<DocumentFSEResponse.Payload.Result.TipoDocumento>(
                                    DocumentFSEResponse.Payload.Result.TipoDocumento(descrizione = resources.getString(R.string.choose_typology_label))
                                )
                                requireView().findViewById<Spinner>(R.id.spinner_type).adapter = DocumentTypeSpinnerAdapter(
                                    typeDocumentList, view.context
                                )
                                item.tipiDocumento.mapTo(typeDocumentList) {
                                    it
                                }
                                // The type listener is replaced for each category, and it only
                                // records the code of the selected type.
                                requireView().findViewById<Spinner>(R.id.spinner_type).onItemSelectedListener =
                                    object : AdapterView.OnItemSelectedListener {
                                        override fun onItemSelected(
                                            data: AdapterView<*>?,
                                            view: View?,
                                            position: Int,
                                            id: Long
                                        ) {
                                            val item = (data?.adapter as DocumentTypeSpinnerAdapter).getItem(
                                                position
                                            ) as DocumentFSEResponse.Payload.Result.TipoDocumento
                                            // The placeholder is recognised by its label text
                                            // rather than by position, so a server type with the
                                            // same description would also clear the code.
                                            typeDocumentCode = if (item.descrizione != resources.getString(R.string.choose_typology_label)) item.codice else ""
                                        }

                                        override fun onNothingSelected(data: AdapterView<*>?) {
                                            // Nothing to do
                                        }

                                    }
                            }
                            override fun onNothingSelected(data: AdapterView<*>?) {
                                // Nothing to do
                            }
                        }
                    }, 500L)
                    // The event is marked complete only after the spinners are set up and the
                    // delayed listener has been scheduled.
                    event.complete()
                }
            })

            // Any pending upload event, whatever its content, leads to a reload of the selected
            // user's documents; with no selected user, an empty id is sent.
            documentsViewModel?.uploadDocumentState?.observe(viewLifecycleOwner, { event ->
                if (event.isPending()) {
                    event.complete()
                    documentsViewModel?.getUserDocumentsFSE(uiViewModel?.peekSelectedUserId() ?: "")
                }
            })

            documentsViewModel?.documentsFSEstate?.observe(viewLifecycleOwner, { event ->
                if (event.isPending()) {
                    // The arrival of the reloaded document list is what closes this form; the
                    // snackbar is attached to the activity root, so it is still shown after
                    // navigation.
                    findNavController().navigateUp()
                    Snackbar.make(
                        requireActivity().findViewById<ConstraintLayout>(R.id.activity_root),
                        resources.getString(R.string.insert_document_label),
                        Snackbar.LENGTH_LONG
                    ).show()

                }
            })
            val textDate = requireView().findViewById<TextView>(R.id.text_date)
            // The header date uses type "DATE", so the picker stores into date, the only date that
            // checkDocumento requires.
            setDataPicker(activity,textDate,"DATE")

        }

        requireView().findViewById<AppCompatButton>(R.id.button_open_file).setOnSingleClickListener {
            val mIntent = Intent(Intent.ACTION_GET_CONTENT)
            mIntent.type = "*/*"
            startActivityForResult(Intent.createChooser(mIntent, "Scegli un file"), PICKFILE_REQUEST_CODE)
        }

        requireView().findViewById<AppCompatButton>(R.id.button_upload_document).setOnSingleClickListener {
            uploadDocument(view)
        }
    }

    /**
     * Validates the form first. If fields are missing, it shows a dialog listing them; otherwise
     * it encodes the file and sends one request whose subclass matches the selected category.
     */
    private fun uploadDocument(view: View){
        val checkFields = checkDocumento(view)
        if (checkFields.isEmpty()) {
            // The whole file is read into memory and encoded with Base64.DEFAULT, which wraps
            // lines at 76 characters; the empty-string branch is not reached here because
            // checkDocumento already requires mFile.
            val fileResult = if (mFile != null) mFile!!.readBytes().let { Base64.encodeToString(it, Base64.DEFAULT) } else ""

            // The category comes from the spinner's current item; the card-specific ids used in
            // each branch exist only in the card inflated for that same category.
            when ((view.findViewById<Spinner>(R.id.spinner_category).selectedItem as DocumentFSEResponse.Payload.Result).categoria) {
                "RICOVERO" -> {
                    documentsViewModel?.uploadDocument(UploadRicoveroRequest().apply {
                        // The selected user's id is sent as codiceFiscale, falling back to an
                        // empty string when no user is selected.
                        codiceFiscale = uiViewModel?.peekSelectedUser()?.getUserId() ?: ""
                        file = fileResult
                        nomeFile = mFile?.name ?: ""
                        descrizione = view.findViewById<EditText>(R.id.text_description).text.toString()
                        codiceTipoDocumento = typeDocumentCode
                        // Every category sends the header date as data, in the
                        // "yyyy-MM-ddT00:00:00.00" form built by setDataPicker.
                        data = date
                        azienda = view.findViewById<EditText>(R.id.text_azienda).text.toString()
                        note = view.findViewById<EditText>(R.id.text_note).text.toString()
                        ambulatorio = view.findViewById<EditText>(R.id.healthcare_company_recovery_text).text.toString()
                        medico = view.findViewById<EditText>(R.id.doctor_recovery_text).text.toString()
                        repartoDimissione = view.findViewById<EditText>(R.id.discharge_department_recovery_text).text.toString()
                    })
                }
                "PRESCRIZIONE" -> {
                    documentsViewModel?.uploadDocument(UploadPrescrizioneRequest().apply {
                        codiceFiscale = uiViewModel?.peekSelectedUser()?.getUserId() ?: ""
                        file = fileResult
                        nomeFile = mFile?.name ?: ""
                        descrizione = view.findViewById<EditText>(R.id.text_description).text.toString()
                        codiceTipoDocumento = typeDocumentCode
                        data = date
                        azienda = view.findViewById<EditText>(R.id.text_azienda).text.toString()
                        note = view.findViewById<EditText>(R.id.text_note).text.toString()
                        prestazioni =
                            view.findViewById<EditText>(R.id.performances_prescription_text).text.toString()
                        ambulatorio =
                            view.findViewById<EditText>(R.id.healthcare_company_prescription_text).text.toString()
                        medico = view.findViewById<EditText>(R.id.doctor_prescription_text).text.toString()
                    })
                }
                "REFERTO" -> {
                    documentsViewModel?.uploadDocument(UploadRefertoRequest().apply {
                        codiceFiscale = uiViewModel?.peekSelectedUser()?.getUserId() ?: ""
                        file = fileResult
                        nomeFile = mFile?.name ?: ""
                        descrizione = view.findViewById<EditText>(R.id.text_description).text.toString()
                        codiceTipoDocumento = typeDocumentCode
                        data = date
                        azienda = view.findViewById<EditText>(R.id.text_azienda).text.toString()
                        note = view.findViewById<EditText>(R.id.text_note).text.toString()
                        prestazioni =
                            view.findViewById<EditText>(R.id.performances_report_text).text.toString()
                        ambulatorio = view.findViewById<EditText>(R.id.surgery_report_text).text.toString()
                        medico = view.findViewById<EditText>(R.id.doctor_report_text).text.toString()
                    })
                }
                "ALTRO" -> {
                    documentsViewModel?.uploadDocument(UploadAltroRequest().apply {
                        codiceFiscale = uiViewModel?.peekSelectedUser()?.getUserId() ?: ""
                        file = fileResult
                        nomeFile = mFile?.name ?: ""
                        descrizione = view.findViewById<EditText>(R.id.text_description).text.toString()
                        codiceTipoDocumento = typeDocumentCode
                        data = date
                        azienda = view.findViewById<EditText>(R.id.text_azienda).text.toString()
                        note = view.findViewById<EditText>(R.id.text_note).text.toString()
                        // dateOther comes from the ALTRO card's picker; it is not validated, so it
                        // is sent empty when the user never picked it.
                        finevalidita = dateOther
                    })
                }
                "VACCINAZIONE" -> {
                    documentsViewModel?.uploadDocument(UploadVaccinazioneRequest().apply {
                        codiceFiscale = uiViewModel?.peekSelectedUser()?.getUserId() ?: ""
                        file = fileResult
                        nomeFile = mFile?.name ?: ""
                        descrizione = view.findViewById<EditText>(R.id.text_description).text.toString()
                        codiceTipoDocumento = typeDocumentCode
                        data = date
                        azienda = view.findViewById<EditText>(R.id.text_azienda).text.toString()
                        note = view.findViewById<EditText>(R.id.text_note).text.toString()
                        ambulatorio =
                            view.findViewById<EditText>(R.id.healthcare_company_vaccination_text).text.toString()
                        // Vaccination sends dateVaccination as finevalidita, again empty when it
                        // was not picked.
                        finevalidita = dateVaccination
                    })
                }
            }

        }else{
            // checkFields begins with a newline, so each missing field appears on its own line;
            // for example, a missing file and date give "\n-Allegato\n-Data".
            val message = "I seguenti campi sono obbligatori: $checkFields"
            val builder = AlertDialog.Builder(view.context).setMessage(message)
                .setPositiveButton("Ok") { a, _ ->
                    a.dismiss()
                }
            // The dialog cannot be dismissed by tapping outside or pressing back, only by its Ok
            // button.
            builder.setCancelable(false)
            builder.show()
        }
    }

    /**
     * Returns an empty string when Azienda, type code, file and header date are all present;
     * otherwise it returns one "\n-Name" entry per missing field, in that fixed order. Category
     * card fields and the end-of-validity dates are not checked.
     */
    private fun checkDocumento(view:View): String {
        var string = ""

        if (view.findViewById<EditText>(R.id.text_azienda).text.toString().isEmpty()) {
            string += "\n-Azienda"
        }
        if (typeDocumentCode.isEmpty()) {
            string += "\n-Tipo"
        }
        if (mFile == null) {
            string += "\n-Allegato"
        }
        if (date.isEmpty()) {
            string += "\n-Data"
        }
        return string
    }

    /**
     * Each tap opens a picker starting at the fragment's construction-time date. The chosen day is
     * shown in the text view, and the type selects which field receives the string form; any other
     * type only updates the text.
     */
    fun setDataPicker(context: Context, textView: TextView, type: String) {
        textView.setOnSingleClickListener {
            DatePickerDialog(context, { _, year, month, day ->
                textView.text = Date(year - 1900, month, day, 0, 0, 0).formatToDefaultString()
                // The picker's month is zero-based, so it is incremented and padded to two digits;
                // month 2 and day 5 give "-03-05T00:00:00.00".
                val monthFormatted: String = String.format("%02d", (month + 1))
                val dayFormatted: String = String.format("%02d", day)
                when(type) {
                    "DATE"->  date = "$year-$monthFormatted-${dayFormatted}T00:00:00.00"
                    "ALTRO" -> dateOther = "$year-$monthFormatted-${dayFormatted}T00:00:00.00"
                    "VACCINAZIONE" -> dateVaccination = "$year-$monthFormatted-${dayFormatted}T00:00:00.00"
                }
            }, year , month, day).show()
        }
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.load_label)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked; a cancelled chooser normally returns a null intent, which
        // this condition skips.
        if (requestCode == PICKFILE_REQUEST_CODE && data != null && data.data != null) {
            // getFile turns the content URI into a File; its name is shown, and uploadDocument
            // later reads its bytes.
            mFile = requireContext().getFile(data.data!!)
            requireView().findViewById<TextView>(R.id.label_file).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.label_file).setWidth(0)
            requireView().findViewById<TextView>(R.id.label_file)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            // Falls back to a fixed label when getFile returned null, in which case mFile stays
            // null and validation still reports "-Allegato".
            requireView().findViewById<TextView>(R.id.label_file).text = mFile?.name ?: "File caricato"
        }
    }

    override fun showHomeAsBack(): Boolean {
        return true
    }
}
