/*
 * Runs the health-record screen: its buttons start requests on an activity-scoped
 * DocumentsViewModel, and observers on that model's Event-wrapped LiveData decide where each
 * result leads. The documents button drives a chain. The documents result triggers the favorites
 * request, the favorites result triggers the archived request, and the archived result opens the
 * list and completes the earlier events. The prescriptions button shares the first state, so
 * useCase must be set before its request starts. Without a stored authorization value, both
 * buttons show a message and open login instead.
 */
package calvidex.it.ersalute.ui.fse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fse.DocumentFSE
import calvidex.it.ersalute.model.fse.response.CeliacInfoResponse
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.fse.documents.DocumentsViewModel
import calvidex.it.ersalute.utils.ErButton
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

class FseFragment : BaseFragment() {
    private var documentsViewModel: DocumentsViewModel? = null
    /**
     * Chooses what the shared documents result leads to. It is set on each button click before the
     * request starts, because both buttons go through documentsFSEstate. It is kept in the saved
     * state, so a recreated screen reads the same one.
     */
    private var useCase: UseCase = UseCase.DOCUMENTS

    /**
     * Saved and restored by name, so renaming a constant makes valueOf throw on a bundle saved
     * under the old name.
     */
    enum class UseCase { DOCUMENTS, PRESCRIPTIONS }

    override fun getToolbarTitle() =
        getString(R.string.fse_label)

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restored before the observers attach, because LiveData hands its last value to a new
        // observer at once and the documents observer reads useCase to pick a branch.
        savedInstanceState?.getString("useCase")?.let { useCase = UseCase.valueOf(it) }

        // Scoped to the activity, so the model and its states outlive this view. Without an
        // activity the field stays null and every call below is skipped.
        activity?.let { act ->
            documentsViewModel = ViewModelProvider(act, AndroidViewModelFactory())[DocumentsViewModel::class.java]
        }

        // Observe FSE useCase
        documentsViewModel?.documentsFSEstate?.observe(viewLifecycleOwner,
            object : Observer<Event<List<DocumentFSE>>> {
                override fun onChanged(t: Event<List<DocumentFSE>>) {
                    // Only pending events act. In the documents branch this event stays pending
                    // here; the archived observer completes it once the chain ends.
                    t.takeIf { it.isPending() }?.let { evt ->
                        when (useCase) {
                            UseCase.DOCUMENTS -> {
                                // An empty id is sent when no user is selected or uiViewModel is
                                // null.
                                documentsViewModel?.getFavoriteUserDocumentsFSE(uiViewModel?.peekSelectedUserId() ?: "")
                            }
                            UseCase.PRESCRIPTIONS -> {
                                findNavController().navigate(FseFragmentDirections.actionFseFragmentToFsePrescriptionsFragment())
                                evt.complete()
                            }
                        }
                    }
                }
            })

        // Observe favorite documents use case
        documentsViewModel?.favoriteDocumentFSEState?.observe(viewLifecycleOwner,
            object : Observer<Event<List<DocumentFSE>>> {
                override fun onChanged(t: Event<List<DocumentFSE>>) {
                    // Also left pending here; the archived observer completes it after navigating.
                    t.takeIf { it.isPending() }?.let {
                        documentsViewModel?.getArchivedUserDocumentsFSE(uiViewModel?.peekSelectedUserId() ?: "")
                    }
                }
            })

        // Observe archivedDocuments use case
        documentsViewModel?.archivedDocumentsFSEstate?.observe(viewLifecycleOwner,
            object : Observer<Event<List<DocumentFSE>>> {
                override fun onChanged(t: Event<List<DocumentFSE>>) {
                    t.takeIf { it.isPending() }?.let { evt ->
                         findNavController().navigate(FseFragmentDirections.goToFseDocuments())
                        documentsViewModel?.resetDocumentFSEFilter()
                        // The upstream events are completed only now, after navigation, so none is
                        // marked complete before the whole chain has run.
                        documentsViewModel?.documentsFSEstate?.value?.complete()
                        documentsViewModel?.favoriteDocumentFSEState?.value?.complete()
                        documentsViewModel?.filterDocumentsFSEState?.value?.complete()
                        evt.complete()
                    }
                }
            })

        //Observe celiacInfo use case
        documentsViewModel?.celiacUserState?.observe(viewLifecycleOwner,
            object: Observer<Event<CeliacInfoResponse>>{
                override fun onChanged(t: Event<CeliacInfoResponse>) {
                    t.takeIf { it.isPending() }?.let { evt ->
                        findNavController().navigate(FseFragmentDirections.goToCeliac())
                        evt.complete()
                    }
                }
            })


        requireView().findViewById<ErButton>(R.id.button_fse_documents).apply {
            setOnSingleClickListener {
                // Only whether the authorization value exists is checked, not its content.
                val authorization = requireContext().getAccountData("authorization")
                if (authorization != null) {
                    useCase = UseCase.DOCUMENTS
                    documentsViewModel?.getUserDocumentsFSE(uiViewModel?.peekSelectedUserId() ?: "")
                }else{
                    Snackbar.make(
                        requireActivity().findViewById<ConstraintLayout>(R.id.activity_root),
                        "Effettuare l'accesso",
                        Snackbar.LENGTH_LONG
                    ).show()
                    // Pops any chooseLoginFragment already on the back stack, inclusive, before
                    // pushing a new one, so repeated taps do not stack login screens.
                    findNavController().navigate(R.id.chooseLoginFragment, null,
                    NavOptions.Builder().setPopUpTo(R.id.chooseLoginFragment, true).build()) }
            }
        }

        requireView().findViewById<ErButton>(R.id.button_fse_drugs).apply {
            setOnSingleClickListener {
                val authorization = requireContext().getAccountData("authorization")
                if (authorization != null) {
                    useCase = UseCase.PRESCRIPTIONS
                    // This is the same request as the documents button with a different idMenu.
                    // Its result arrives on documentsFSEstate, where the useCase set above routes
                    // it to the prescriptions branch.
                    documentsViewModel?.getUserDocumentsFSE(uiViewModel?.peekSelectedUserId() ?: "", idMenu = "PRESCRIZIONI_FARMA_EROGABILI")
                }else{
                    Snackbar.make(
                        requireActivity().findViewById<ConstraintLayout>(R.id.activity_root),
                        "Effettuare l'accesso",
                        Snackbar.LENGTH_LONG
                    ).show()
                    findNavController().navigate(R.id.chooseLoginFragment, null,
                        NavOptions.Builder().setPopUpTo(R.id.chooseLoginFragment, true).build()) }
            }
        }

        requireView().findViewById<ErButton>(R.id.button_fse_celiac).apply {
            val selectedUser = uiViewModel?.peekSelectedUser()

            // Visibility is chosen once, from the user selected when the view is created. Only a
            // celiaco value of true shows the button, so a null user or a null flag hides it.
            visibility = if(selectedUser?.userFSE?.celiaco == true){
                View.VISIBLE
            }else{
                View.GONE
            }
        }

        requireView().findViewById<ErButton>(R.id.button_fse_celiac).apply {
            setOnSingleClickListener {
                // The user is read again at click time. A missing fiscal code is sent as an empty
                // string, and the result comes back through celiacUserState.
                documentsViewModel?.getCeliacUserData(uiViewModel?.peekSelectedUser()?.userFSE?.codiceFiscale.orEmpty())
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("useCase", useCase.name)
    }
}
