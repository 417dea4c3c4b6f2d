/*
 * Shows a category spinner and a list of the documents that match the chosen category, both driven
 * by a DocumentsViewModel that is scoped to the activity. When a pending menu event arrives, the
 * fragment moves the "TUTTI" entry to the front, fills the spinner, restores the last position and
 * asks for that entry's documents. Choosing a spinner item stores its position and requests
 * documents by the item's link. Each filtered-documents event rebuilds the list, and tapping a
 * document records it in the view model and navigates to the detail screen with it.
 */
package calvidex.it.ersalute.ui.fse.documents

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.DocumentMenuFilterResponse
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.DocumentMenuSpinnerAdapter
import calvidex.it.ersalute.ui.adapters.ListDocumentsAdapter
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import androidx.core.view.postDelayed
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class FseDocumentsFilterFragment: BaseFragment() {
    /**
     * Scoped to the activity, so it is the same instance other fragments of that activity get from
     * ViewModelProvider. It stays null if onCreateView runs with no activity attached.
     */
    var documentsViewModel: DocumentsViewModel? = null
    /**
     * Null until the first menu event. It is kept on the fragment, so a recreated view can reuse
     * it at once.
     */
    var adapter: DocumentMenuSpinnerAdapter? = null

    /**
     * Last chosen spinner position; it lives on the fragment, so it outlasts view recreation while
     * the fragment instance exists.
     */
    private var selection = 0

    override fun getToolbarTitle(): String {
        return getString(R.string.documents_filter_label)
    }

    override fun showHomeAsBack(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        activity?.let {
            documentsViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(
                DocumentsViewModel::class.java)
        }
        return inflater.inflate(R.layout.fragment_document_filter_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The event is handled only while it is pending, and it is completed before use.
        documentsViewModel?.userMenuFilterState?.observe(viewLifecycleOwner, { event ->

            if (event.isPending()) {

                event.complete()

                // La voce con id "TUTTI" va messa in testa all'elenco.
                val choose = event.value.payload?.results?.firstOrNull { it.id == "TUTTI" }

                // This removes the chosen entry so that it is not listed twice. If no "TUTTI"
                // entry exists, choose?.id is null and no link is requested beyond "".
                val remainingOptions = event.value.payload?.results?.filter {
                    it.id != choose?.id
                }?.toMutableList() ?: mutableListOf()

                // For example, results [A, TUTTI, B] become [TUTTI, A, B], so position 0 is
                // "TUTTI".
                choose?.let {
                    remainingOptions.add(0, it)
                }
                adapter = DocumentMenuSpinnerAdapter(remainingOptions, requireContext())
                view.findViewById<Spinner>(R.id.spinner_category).adapter = adapter
                view.findViewById<Spinner>(R.id.spinner_category).isSelected = false
                // Passing false means no animation; the saved position is applied before any
                // listener is attached.
                view.findViewById<Spinner>(R.id.spinner_category).setSelection(selection, false)

                // The listener is attached only after 500 ms, so it sees only selections made
                // after that delay.
                view.findViewById<Spinner>(R.id.spinner_category).postDelayed(500) {
                    view.findViewById<Spinner>(R.id.spinner_category)?.onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            p0: AdapterView<*>?,
                            p1: View?,
                            p2: Int,
                            p3: Long
                        ) {
                            val entry = ((p0?.adapter as DocumentMenuSpinnerAdapter).getItem(p2) as DocumentMenuFilterResponse.Payload.Result)
                            selection = p2
                            // An entry with a null link requests documents with an empty string.
                            documentsViewModel?.getFilteredUserDocumentsFSE(entry.link ?: "")
                        }

                        override fun onNothingSelected(p0: AdapterView<*>?) {}
                    }
                }

                // Richiedi l'elenco dei documenti corrispondenti al filtro selezionato.
                documentsViewModel?.getFilteredUserDocumentsFSE(choose?.link ?: "")
            }
        })

        // This runs when the view is created, before any event arrives. It reuses the previous
        // event's adapter if one exists, and is null on the first creation.
        view.findViewById<Spinner>(R.id.spinner_category).adapter = adapter
        view.findViewById<Spinner>(R.id.spinner_category).isSelected = false
        view.findViewById<Spinner>(R.id.spinner_category).setSelection(selection, false)

        // This is the same listener as the one inside the observer, for the case where the adapter
        // came from an earlier view.
        view.findViewById<Spinner>(R.id.spinner_category).postDelayed(500) {
            view.findViewById<Spinner>(R.id.spinner_category)?.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    p2: Int,
                    p3: Long
                ) {
                    val entry = ((p0?.adapter as DocumentMenuSpinnerAdapter).getItem(p2) as DocumentMenuFilterResponse.Payload.Result)
                    selection = p2
                    documentsViewModel?.getFilteredUserDocumentsFSE(entry.link ?: "")
                }
                override fun onNothingSelected(p0: AdapterView<*>?) {}
            }
        }

        // There is no pending check here, so every delivery, including a redelivery to a new view,
        // replaces the list adapter.
        documentsViewModel?.filterDocumentsFSEState?.observe(viewLifecycleOwner, { event ->

            event.complete()

            requireView().findViewById<RecyclerView>(R.id.recycler_document_list).adapter =
                ListDocumentsAdapter(event.value, false, false) { document ->
                    if (document != null) {
                        // The document is stored in the shared view model and also passed as the
                        // action's argument.
                        documentsViewModel?.setSelectedDocument(document)
                        findNavController().navigate(
                            FseDocumentsFilterFragmentDirections.actionFseDocumentsFilterFragmentToFseDocumentDetailFragment(document)
                        )
                    }
                }
        })

        // The empty adapter is only a placeholder. LiveData delivers to viewLifecycleOwner only
        // once it is started, which is after this line, so the observer's adapter replaces it.
        requireView().findViewById<RecyclerView>(R.id.recycler_document_list).adapter =
            ListDocumentsAdapter(listOf(), false, false) { }
        // The layout manager is set once per view; the adapters swapped in later keep it.
        requireView().findViewById<RecyclerView>(R.id.recycler_document_list).layoutManager = LinearLayoutManager(view.context)

    }
}
