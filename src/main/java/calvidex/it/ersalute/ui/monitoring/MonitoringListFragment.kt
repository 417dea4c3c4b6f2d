/*
 * Shows the saved detections in a list, or an empty-state text when there are none, and opens the
 * new-detection flow from the insert button. Detections are read once in onViewCreated, so the
 * list matches storage as it was when the view was created.
 */
package calvidex.it.ersalute.ui.monitoring

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.ListCardDetectionAdapter
import calvidex.it.ersalute.utils.TextInputLayoutBindingAdapters
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_list_monitoring.*
import kotlinx.android.synthetic.main.fragment_list_monitoring.view.*

class MonitoringListFragment: BaseFragment() {

    override fun getToolbarTitle() = "Elenco Monitoraggi"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_list_monitoring, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null result from getDetections is treated like an empty list and leads to the
        // empty-state branch.
        val detections = TextInputLayoutBindingAdapters.getDetections(requireContext())?: arrayListOf()

        if (detections.isNotEmpty()) {
            val adapter =  ListCardDetectionAdapter(detections) {

            }
            view.recycler_list_detections.adapter = adapter
            view.recycler_list_detections.layoutManager = LinearLayoutManager(requireContext())
            adapter.notifyDataSetChanged()

            // In each branch exactly one of the list and the empty-state text is visible.
            empty_state_text.visibility=TextView.GONE
            recycler_list_detections.visibility= RecyclerView.VISIBLE
        } else {
            recycler_list_detections.visibility= RecyclerView.GONE
            empty_state_text.visibility=TextView.VISIBLE
        }

        insert_detection.setOnSingleClickListener {
            // Passes the new_detection_graph resource id as the argument of the navigation action.
            findNavController().navigate(
                    MonitoringListFragmentDirections.actionMonitoringListFragmentToNewDetectionFragment(R.navigation.new_detection_graph))
        }

    }
}
