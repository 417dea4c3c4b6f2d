/*
 * Shows the detail screen for the document chosen in a list and lets the user download, archive,
 * delete, favourite or change the visibility of that document. The DocumentsViewModel is shared
 * with the activity, so the selected document and every result arrive through its observers, and
 * each observer redraws or acts on them. A successful change starts a chain of reloads: archived
 * list, then favourites, then all documents, then navigateUp back to the list. A delete starts
 * this chain at the list that matches the document's flags. The favourite toggle comes from the
 * toolbar action rather than a button on the screen.
 */
package calvidex.it.ersalute.ui.fse.documents

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fse.DocumentFSE
import calvidex.it.ersalute.model.fse.FileDocumentFSE
import calvidex.it.ersalute.model.fse.OutcomeFSE
import calvidex.it.ersalute.model.fse.request.DeleteDocumentRequest
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.GenericStringSpinnerAdapter
import calvidex.it.ersalute.utils.openFileIntent
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.snackbar.Snackbar

import java.util.Locale

/**
 * Fragment showing the details of a document
 */
class FseDocumentDetailFragment : BaseFragment() {

    /**
     * Set only in onViewCreated and favoriteAction, and only when an activity is attached, so
     * every use goes through a safe call. Because it is scoped to the activity, it holds the same
     * selected document that the list screens set.
     */
    private var documentsViewModel: DocumentsViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_fse_document_detail, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            documentsViewModel = ViewModelProvider(
                    it,
                    AndroidViewModelFactory()
            ).get(DocumentsViewModel::class.java)

            // Built once and reused by the three modify observers below, so it is anchored on the
            // activity's root layout rather than on this fragment's view.
            val okSnackBar =
                    Snackbar.make(it.findViewById<ConstraintLayout>(R.id.activity_root), "Attributi documento correttamente modificati", Snackbar.LENGTH_LONG)

            documentsViewModel?.modifyFavoriteDocumentState?.observe(viewLifecycleOwner, object :
                    Observer<Event<OutcomeFSE>> {
                override fun onChanged(data: Event<OutcomeFSE>) {

                    // Handled only while the event is pending; complete() is called after the
                    // refresh is started.
                    if(data.isPending()){
                        okSnackBar.show()
                        val currentDocumentValue = documentsViewModel?.getSelectedDocument()?.value

                        if (currentDocumentValue != null) {
                            // The outcome carries no document, so the favourite flag is flipped
                            // locally. Setting the selected document again lets the
                            // selected-document observer redraw the screen and the toolbar icon
                            // from the new value.
                            currentDocumentValue.preferito = !currentDocumentValue.preferito
                            documentsViewModel?.setSelectedDocument(currentDocumentValue)
                        }
                        // Starts the reload chain at the favourites list, which then loads all
                        // documents and finally navigates up.
                        documentsViewModel?.getFavoriteUserDocumentsFSE(uiViewModel?.peekSelectedUserId()
                            ?: "")
                        data.complete()
                    }
                }
            })

            documentsViewModel?.modifyArchivedDocumentState?.observe(viewLifecycleOwner, object : Observer<Event<OutcomeFSE>> {
                override fun onChanged(data: Event<OutcomeFSE>) {

                    if(data.isPending()){
                        okSnackBar.show()
                        val currentDocumentValue = documentsViewModel?.getSelectedDocument()?.value
                        if (currentDocumentValue != null) {
                            // Mirrors the favourite case: the archived flag is flipped locally,
                            // and the reload chain starts at the archived list, which then runs
                            // favourites, then all documents, then navigateUp.
                            currentDocumentValue.archiviato = !currentDocumentValue.archiviato
                            documentsViewModel?.setSelectedDocument(currentDocumentValue)
                        }
                        documentsViewModel?.getArchivedUserDocumentsFSE(uiViewModel?.peekSelectedUserId()
                            ?: "")
                        data.complete()
                    }

                }
            })

            documentsViewModel?.modifyVisibilityDocumentState?.observe(viewLifecycleOwner, object : Observer<Event<OutcomeFSE>> {
                override fun onChanged(data: Event<OutcomeFSE>) {
                    if(data.isPending()) {
                        // Unlike the other two changes, the selected document is not updated here.
                        // The new visibility only reaches the screen through the reload chain.
                        okSnackBar.show()
                        // reload the list
                        documentsViewModel?.getArchivedUserDocumentsFSE(uiViewModel?.peekSelectedUserId()
                            ?: "")
                        data.complete()
                    }
                }
            })
        }

        // Draws every field from the selected document and runs again each time that document is
        // set again. Because of this, every view state is written in both branches wherever it can
        // change.
        documentsViewModel?.getSelectedDocument()?.observe(viewLifecycleOwner, object : Observer<DocumentFSE> {
            override fun onChanged(document: DocumentFSE) {
                // Keeps the toolbar favourite icon in step with the document being shown.
                uiViewModel?.favoriteIconToggle?.postValue(document.preferito)

                requireView().findViewById<TextView>(R.id.title_text).text = document?.title
                // Builds a date such as "5 Marzo 2021" from day "5", month "marzo" and year
                // "2021". capitalize() upper-cases only the first character of the month.
                requireView().findViewById<TextView>(R.id.date_text).text = "${document?.day} ${document?.month?.capitalize()} ${document?.year}"

                // The origin "USER" marks a document the user uploaded; the delete request sends
                // this same origin back.
                if(document?.origine == "USER") {
                    requireView().findViewById<TextView>(R.id.uploaded_from_text).text = "Caricato da me"
                  requireView().findViewById<TextView>(R.id.uploaded_from).visibility = VISIBLE
                  requireView().findViewById<TextView>(R.id.uploaded_from_text).visibility = VISIBLE

                    // documents uploaded by the user can be deleted
                    requireView().findViewById<AppCompatButton>(R.id.button_delete_document).visibility = VISIBLE
                    } else {
                    requireView().findViewById<TextView>(R.id.uploaded_from).visibility = GONE
                  requireView().findViewById<TextView>(R.id.uploaded_from_text).visibility = GONE
                    // hide delete button for documents not uploaded by the user
                    requireView().findViewById<AppCompatButton>(R.id.button_delete_document).visibility = INVISIBLE
                    }
                requireView().findViewById<TextView>(R.id.description_text).text = document?.detailDescription

                requireView().findViewById<AppCompatButton>(R.id.button_archive_document)?.text =
                        if(document?.archiviato == true) "Ripristina" else "Archivia"

                // Only "TUTTI" shows the open eye. "NULL", null or any other code shows the closed
                // eye.
                if(document?.codiceVisibilita == "TUTTI") {
                    view.findViewById<ConstraintLayout>(R.id.eye_open).visibility = VISIBLE
                    view.findViewById<ConstraintLayout>(R.id.eye_closed).visibility = GONE

                } else {
                    view.findViewById<ConstraintLayout>(R.id.eye_open).visibility = GONE
                    view.findViewById<ConstraintLayout>(R.id.eye_closed).visibility = VISIBLE
                }


                // The badge is written only when there is a context and a non-null labelStato.
                // Otherwise the badge keeps whatever state the layout or an earlier pass gave it.
                context?.let { context ->
                    document?.labelStato?.let { labelStato ->
                        requireView().findViewById<TextView>(R.id.category_detail).apply {
                            text = labelStato
                            visibility = VISIBLE
                            // Matching is case-insensitive. For example, "Warning" gives yellow
                            // with colorPrimaryVariant text, and "danger" gives red and leaves the
                            // text colour as it was. "success", any other value, and a null
                            // labelType all give green with colorPrimary text.
                            background = when(document.labelType?.toLowerCase(Locale.getDefault())) {
                                "warning" -> {
                                    // Context.getColor exists only from API 23 (M). Older devices
                                    // use the Resources lookup instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                      setTextColor(context.getColor(R.color.colorPrimaryVariant))
                                  else
                                      setTextColor(context.resources.getColor(R.color.colorPrimaryVariant))
                                    context.getDrawable(R.drawable.background_rounded_yellow)
                                }
                                "danger" -> {
                                    context.getDrawable(R.drawable.background_rounded_red)
                                }
                                "success" -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                      setTextColor(context.getColor(R.color.colorPrimary))
                                    else
                                      setTextColor(context.resources.getColor(R.color.colorPrimary))
                                    context.getDrawable(R.drawable.background_rounded_green)
                                }
                                else -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                      setTextColor(context.getColor(R.color.colorPrimary))
                                    else
                                      setTextColor(context.resources.getColor(R.color.colorPrimary))
                                    context.getDrawable(R.drawable.background_rounded_green)
                                }
                            }
                        }
                    }
                }

                // Position 0 corresponds to the visibility code "TUTTI" and position 1 to "NULL".
                // The selection below and the listener further down both rely on this order.
                val items = listOf("Tutti i professionisti che mi hanno in cura", "Solo io")
                val adapter = GenericStringSpinnerAdapter(items, view.context)

                // A redraw (after a favourite or archive change) clears the earlier pass's listener
                // first, so the selection below is not taken as the user's choice.
                requireView().findViewById<Spinner>(R.id.can_consult_text).onItemSelectedListener = null
                requireView().findViewById<Spinner>(R.id.can_consult_text).adapter = adapter

                requireView().findViewById<Spinner>(R.id.can_consult_text).isSelected = false

                // The "NULL" case and the final else both select position 1, so only "TUTTI"
                // selects position 0. Passing false to setSelection skips the animation.
                if(document?.codiceVisibilita == "NULL") {
                    requireView().findViewById<Spinner>(R.id.can_consult_text).setSelection(1, false)
                } else {
                    if(document?.codiceVisibilita == "TUTTI") {
                        requireView().findViewById<Spinner>(R.id.can_consult_text).setSelection(0, false)
                    } else {
                        requireView().findViewById<Spinner>(R.id.can_consult_text).setSelection(1, false)
                    }
                }

                // When visibility can be changed, the listener is attached 500 ms later, so the
                // selection set just above is already in place before any listener exists to
                // receive it.
                if(document?.visibilitaModificabile == true){
                    requireView().findViewById<Spinner>(R.id.can_consult_text).postDelayed(object: Runnable {
                        override fun run() {

                            // getView(): the screen may have closed already (a change's reload chain
                            // ends with navigateUp) when this runs.
                            getView()?.findViewById<Spinner>(R.id.can_consult_text)?.let {
                                // Any later selection is sent straight to the view model as a
                                // visibility change. Its outcome arrives at
                                // modifyVisibilityDocumentState.
                                it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                                    override fun onItemSelected(parent: AdapterView<*>?, posView: View?, position: Int, id: Long) {
                                        val adapter = parent?.adapter as GenericStringSpinnerAdapter
                                        val item = adapter.getItem(position) as String

                                        // Both branches read the selected user id at the moment of
                                        // selection and fall back to an empty string.
                                        var userId = ""
                                        when (position) {
                                            0 -> {
                                                userId = uiViewModel?.peekSelectedUserId() ?: ""
                                                documentsViewModel?.modifyVisibilityDocumentFSE(userId, "TUTTI")

                                            }

                                            1 -> {
                                                userId = uiViewModel?.peekSelectedUserId() ?: ""
                                                // The visibility code is the literal text "NULL",
                                                // not a null reference.
                                                documentsViewModel?.modifyVisibilityDocumentFSE(userId, "NULL")

                                            }


                                        }

                                    }
                                    override fun onNothingSelected(parent: AdapterView<*>?) { }
                                }
                            }
                        }
                    }, 500)

                } else {
                    // A document whose visibility cannot be changed gets a disabled spinner, drawn
                    // at half opacity and not focusable, and no listener is attached.
                    requireView().findViewById<Spinner>(R.id.can_consult_text).isEnabled = false
                    requireView().findViewById<Spinner>(R.id.can_consult_text).alpha = 0.5f
                    requireView().findViewById<Spinner>(R.id.can_consult_text).isFocusable = false

                }
            }
        })

        documentsViewModel?.fileDocumentState?.observe(viewLifecycleOwner, object :
                Observer<Event<FileDocumentFSE>> {
            override fun onChanged(data: Event<FileDocumentFSE>) {
                // The file is handed to openFileIntent only while an activity is attached.
                // complete() is still called when no activity is attached.
                if(data.isPending()){

                    activity?.let {
                        it.openFileIntent(data.value)
                    }
                         data.complete()
                    }
                }
        })

        documentsViewModel?.deleteDocumentState?.observe(viewLifecycleOwner, object :
            Observer<Event<OutcomeFSE>> {
            override fun onChanged(data: Event<OutcomeFSE>) {
                if(data.isPending()){
                    // Each branch below reads the document still held as selected after the
                    // delete. An archived document reloads the archived list first; a favourite
                    // that is not archived reloads the favourites. Any other document reloads all
                    // documents directly. Every path ends in navigateUp.
                    data.complete()
                    if(documentsViewModel?.getSelectedDocument()?.value?.archiviato == true) {
                        documentsViewModel?.getArchivedUserDocumentsFSE(uiViewModel?.peekSelectedUserId()
                            ?: "")
                    }
                    else if(documentsViewModel?.getSelectedDocument()?.value?.preferito == true){
                        documentsViewModel?.getFavoriteUserDocumentsFSE(uiViewModel?.peekSelectedUserId()
                            ?: "")
                    }
                    else
                        documentsViewModel?.getUserDocumentsFSE(uiViewModel?.peekSelectedUserId()
                            ?: "")

                    // Shown on the activity's root layout, because this fragment's view may be
                    // gone once the reload chain navigates up.
                    val snackBar = Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.activity_root),
                        resources.getString(R.string.delete_document_label), Snackbar.LENGTH_LONG)
                    snackBar.show()
                }
            }
        })

        documentsViewModel?.documentsFSEstate?.observe(viewLifecycleOwner, object :
            Observer<Event<List<DocumentFSE>>> {
            override fun onChanged(data: Event<List<DocumentFSE>>) {
                if(data.isPending()){
                    // Last link of every reload chain: once the full document list has loaded, the
                    // screen returns to the list.
                    findNavController().navigateUp()
                }
            }
        })

        documentsViewModel?.favoriteDocumentFSEState?.observe(viewLifecycleOwner, object :
            Observer<Event<List<DocumentFSE>>> {
            override fun onChanged(data: Event<List<DocumentFSE>>) {
                if(data.isPending()){

                    // Middle link: favourites loaded leads to loading all documents.
                    documentsViewModel?.getUserDocumentsFSE(uiViewModel?.peekSelectedUserId()
                        ?: "")
                }
            }
        })

        documentsViewModel?.archivedDocumentsFSEstate?.observe(viewLifecycleOwner, object :
            Observer<Event<List<DocumentFSE>>> {
            override fun onChanged(data: Event<List<DocumentFSE>>) {
                if(data.isPending()){
                    // First link after an archive, visibility or archived-document delete:
                    // archived list loaded leads to loading the favourites.
                    documentsViewModel?.getFavoriteUserDocumentsFSE(uiViewModel?.peekSelectedUserId()
                        ?: "")
                }
            }
        })

        requireView().findViewById<AppCompatButton>(R.id.button_download_document).apply {
            setOnSingleClickListener {
                // With no selected document, the request uses docId -1 and an empty origin. The
                // result arrives at fileDocumentState.
                documentsViewModel?.getFileDocumentFSE(uiViewModel?.peekSelectedUserId()
                    ?: "",
                                        documentsViewModel?.getSelectedDocument()?.value?.docId ?: -1L,
                                        documentsViewModel?.getSelectedDocument()?.value?.origine
                                                ?: "")

            }
        }

        requireView().findViewById<AppCompatButton>(R.id.button_archive_document).apply {
            setOnSingleClickListener {
                // Only the user id is passed. The result arrives at modifyArchivedDocumentState,
                // which flips the local archived flag.
                documentsViewModel?.modifyArchivedDocumentFSE(uiViewModel?.peekSelectedUserId()
                    ?: "")
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.button_delete_document).apply {
            setOnSingleClickListener {

                // The document id is sent as text. Kotlin's toString() on a null id gives "null".
                documentsViewModel?.deleteDocument(
                       DeleteDocumentRequest(
                           uiViewModel?.peekSelectedUserId() ?: "",
                           documentsViewModel?.getSelectedDocument()?.value?.docId.toString(),
                           documentsViewModel?.getSelectedDocument()?.value?.origine ?: ""
                       )
                   )

            }
        }
    }

    override fun getToolbarTitle(): String = getString(R.string.document_label)

    override fun userAction(): (() -> Unit) = {}

    /**
     * Runs when the toolbar favourite icon is tapped. It gets the view model again from the
     * activity, and ViewModelProvider returns the same activity-scoped instance the observers use.
     * The outcome arrives at modifyFavoriteDocumentState.
     */
    override fun favoriteAction(): (() -> Unit)? = {
        activity?.let {
            documentsViewModel = ViewModelProvider(
                it,
                AndroidViewModelFactory()
            ).get(DocumentsViewModel::class.java)
            val userId = uiViewModel?.peekSelectedUserId() ?: ""
            documentsViewModel?.modifyPreferenceDocumentFSE(userId)

        }
    }

    /**
     * Makes the toolbar show a back arrow for this screen.
     */
    override fun showHomeAsBack(): Boolean = true
}
