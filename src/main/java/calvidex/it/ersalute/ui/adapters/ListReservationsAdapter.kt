/*
 * Shows reservation cards in a RecyclerView, followed by one footer row with a button for a new
 * reservation. getItemViewType marks the position equal to list.size as the footer. For that row
 * onCreateViewHolder inflates the button layout, and for every other row it inflates the card
 * layout. onBindViewHolder then branches on the holder type: a card tap passes that row's item to
 * listener, and the footer button calls listenerNewReservation.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ListReservationsAdapter(
    private val list: List<AvailabilitiesInfos>, private var listener: (AvailabilitiesInfos) -> Unit = {}
    , private var listenerNewReservation: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == FOOTER) {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.button_footer_list_layout, parent, false)

            // The anonymous subclass of the open VHFooter class lets onBindViewHolder recognise
            // the footer with its is check.
            object : VHFooter(v) {}
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.card_your_reservations, parent, false)

            object : RecyclerView.ViewHolder(v) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val view = holder.itemView

        if (holder is VHFooter) {

            view.findViewById<TextView>(R.id.button_title).setOnClickListener {
                listenerNewReservation()
            }
        } else {

            // The footer sits at position list.size and is handled above, so card rows only reach
            // indexes 0 to list.size - 1.
            val item = list[position]

            view.findViewById<TextView>(R.id.title_card).text = item.getStructure()

            view.findViewById<TextView>(R.id.description_card).text =
                    item.getStructureFullDescription() + "\n" + item.getListServices()

            view.findViewById<TextView>(R.id.date).text = item.getDate()

            view.findViewById<TextView>(R.id.hours).text = item.getHours()

            view.findViewById<TextView>(R.id.state).text = item.getState()

            // With three items, only position 2 hides its separator line.
            if (position == list.size - 1) {

                view.findViewById<View>(R.id.line).visibility = View.GONE
            } else {
                // A recycled holder of the last row shows its separator again.
                view.findViewById<View>(R.id.line).visibility = View.VISIBLE
            }

            holder.itemView.setOnClickListener {

                listener(item)
            }
        }
    }

    // One extra row for the "new reservation" footer
    override fun getItemCount() = list.size + 1

    override fun getItemViewType(position: Int): Int {

        return if (position == list.size) {

            FOOTER
        } else {
            // The default type is 0 for every card row, which keeps it apart from FOOTER.
            super.getItemViewType(position)
        }
    }

    open class VHFooter(val view: View) : RecyclerView.ViewHolder(view)

    companion object {

        /**
         * This value only has to differ from the default view type 0 that card rows use.
         */
        private const val FOOTER = 9999
    }
}
