/*
 * Shows the operations log in a list, and shows a text instead when the results are empty. The
 * fragment takes the UserViewModel from the hosting activity's provider, so it shares that state
 * with other users of the same provider. It then observes operationLogState. On each emission it
 * toggles the empty text, calls complete() on the event and replaces the list adapter with one
 * built from the payload results.
 */
package calvidex.it.ersalute.ui.settings.logs

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fse.response.OperationLogResponse
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.ui.adapters.OperationsLogAdapter
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class OperationsLogFragment : BaseFragment() {

    /**
     * Stays null when no activity is attached, and then no observer is registered.
     */
    private var userViewModel: UserViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.operation_log_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            userViewModel = ViewModelProviders.of(it, AndroidViewModelFactory()).get(UserViewModel::class.java)
        }

        // The layout manager is set before any adapter so the list can lay out rows.
        requireView().findViewById<RecyclerView>(R.id.list_operations).apply {
            setLayoutManager(LinearLayoutManager(view.context));
        }

        requireView().findViewById<RecyclerView>(R.id.list_operations).apply {
            // An empty adapter is attached first, so the list has one before the first emission
            // arrives.
            adapter = OperationsLogAdapter(listOf())
        }

        // Tied to viewLifecycleOwner, so the observer stops with the view and is registered again
        // for each new view.
        userViewModel?.operationLogState?.observe(viewLifecycleOwner, Observer<Event<OperationLogResponse>> {
            // The comparison with true treats a null value, payload or results list as not empty,
            // so the text is hidden in those cases.
            if(it.value?.payload?.results?.isEmpty() == true){
                requireView().findViewById<TextView>(R.id.empty_state_text).visibility = View.VISIBLE
            } else {
            requireView().findViewById<TextView>(R.id.empty_state_text).visibility = View.GONE
        }

            it.complete()

            requireView().findViewById<RecyclerView>(R.id.list_operations).apply {
                // Each emission replaces the adapter instead of updating the existing one.
                adapter = OperationsLogAdapter(it.value.payload.results)
            }
        })

    }

    override fun getToolbarTitle(): String {
        return "Archivio operazioni"
    }

    override fun showHomeAsBack(): Boolean {
        return true
    }
}
