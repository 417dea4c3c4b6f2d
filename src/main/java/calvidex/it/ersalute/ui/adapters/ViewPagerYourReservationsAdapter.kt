/*
 * Shows a two-page pager of reservation lists. Page 0 lists list1 and page 1 lists list2, each
 * through a new ListReservationsAdapter built on every bind. Item selections and new-reservation
 * requests from either list are forwarded to the two constructor callbacks. The page count comes
 * from totalList, and any position past 1 gets only a layout manager and no list adapter.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ViewPagerYourReservationsAdapter(
    private val totalList: List<String>,
    private val list1: List<AvailabilitiesInfos>,
    private val list2: List<AvailabilitiesInfos>,
    private var listener: (AvailabilitiesInfos) -> Unit,
    private var listenerNewReservation: () -> Unit
) : RecyclerView.Adapter<ViewPagerYourReservationsAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(layoutInflater.inflate(R.layout.list_fragment, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (position) {
            // The lambdas call the adapter's listeners at tap time, so the inner list never holds
            // them directly.
            0 -> holder.recycler.apply { adapter = ListReservationsAdapter(list1,{ listener(it) }, { listenerNewReservation() }) }
            1 -> holder.recycler.apply { adapter = ListReservationsAdapter(list2, { listener(it) }, { listenerNewReservation() }) }
        }

        // The layout manager is replaced on every bind, including when a recycled holder is
        // reused.
        holder.recycler.layoutManager = LinearLayoutManager(holder.itemView.context)
    }

    /**
     * The number of pages follows totalList, not the two data lists.
     */
    override fun getItemCount(): Int = totalList.size

    /**
     * The nested list view is looked up once when the holder is created.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var recycler: RecyclerView = view.findViewById(R.id.recycler_list)
        var empty: TextView = view.findViewById(it.miliaris.ersalute.R.id.empty_state_text)
    }
}
