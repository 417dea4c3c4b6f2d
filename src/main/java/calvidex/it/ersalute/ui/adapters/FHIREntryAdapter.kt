/*
 * Shows FHIR bundle entries as selectable rows in a RecyclerView, or an empty-state layout when
 * isEmptyState is set. getItemViewType picks the layout and onCreateViewHolder inflates it.
 * onBindViewHolder fills each row's text from the entry's resource and colours the row from
 * entry.selected. A tap changes the selected flags on the shared list, redraws every row, then
 * passes the adapter and the entry to onClickListener.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Organization

class FHIREntryAdapter(
    private val dataSet: List<FHIRBundle.FHIREntry>,
    private val isEmptyState: Boolean = false,
    private val isMulti: Boolean = false,
    private val onClickListener: (adapter: FHIREntryAdapter, entry: FHIRBundle.FHIREntry) -> Unit = {_, _ ->
    }
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // This only needs to differ from 0, which the default getItemViewType returns, so
    // onCreateViewHolder can tell the two layouts apart.
    private val EMPTYSTATE = 3333


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            EMPTYSTATE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.adapter_generic_empty_state,
                        parent, false
                    )
                EmptyStateViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.adapter_fhir_layout, parent, false)
                object : RecyclerView.ViewHolder(view) {}
            }
        }
    }

    // The flag covers every position, so either all rows are empty-state rows or none are.
    override fun getItemViewType(position: Int): Int {
        val type = super.getItemViewType(position)
        return if (isEmptyState)
            EMPTYSTATE
        else
            type
    }

    override fun getItemCount() = dataSet.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holderView = holder.itemView
        // This is read before the holder check, so the position must be valid in dataSet even for
        // empty-state rows.
        val entry = dataSet[position]
        val res = entry.resource
        when (holder) {
            is EmptyStateViewHolder -> {
            }
            else -> {
                // An Organization shows its name, and a Basic shows the display of its first code
                // coding, which is null if there is none. Any other resource type, including null,
                // gets a fixed placeholder string.
                if (res is Organization) {
                    holderView.findViewById<TextView>(R.id.text_spinner).text =
                        res.name
                } else if (res is Basic) {
                    holderView.findViewById<TextView>(R.id.text_spinner).text =
                        res.code.coding.firstOrNull()?.display
                } else {
                    holderView.findViewById<TextView>(R.id.text_spinner).text =
                        "Risorsa non mappata"
                }

                // Both branches set the background, the text colour and the icon visibility,
                // because a recycled view keeps whatever the last bound entry gave it.
                if (entry.selected) {
                    // From API 23, getColor takes a theme argument, passed as null here; older
                    // releases only have the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holderView.setBackgroundColor(
                            holderView.context.resources.getColor(
                                R.color.colorBackgroundShadow,
                                null
                            )
                        )
                        holderView.findViewById<TextView>(R.id.text_spinner)
                            .setTextColor(
                                holderView.context.resources.getColor(
                                    R.color.colorPrimary,
                                    null
                                )
                            )
                    } else {
                        holderView.findViewById<TextView>(R.id.text_spinner)
                            .setTextColor(
                                holderView.context.resources.getColor(
                                    R.color.colorPrimary
                                )
                            )
                        holderView.setBackgroundColor(
                            holderView.context.resources.getColor(
                                R.color.colorBackgroundShadow
                            )
                        )
                    }
                    holderView.findViewById<ImageView>(R.id.icon_selected).visibility =
                        View.VISIBLE
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holderView.setBackgroundColor(
                            holderView.context.resources.getColor(
                                android.R.color.white,
                                null
                            )
                        )
                        holderView.findViewById<TextView>(R.id.text_spinner)
                            .setTextColor(
                                holderView.context.resources.getColor(
                                    android.R.color.black,
                                    null
                                )
                            )
                    } else {
                        holderView.setBackgroundColor(
                            holderView.context.resources.getColor(
                                android.R.color.white
                            )
                        )
                        holderView.findViewById<TextView>(R.id.text_spinner)
                            .setTextColor(
                                holderView.context.resources.getColor(
                                    android.R.color.black
                                )
                            )
                    }
                    holderView.findViewById<ImageView>(R.id.icon_selected).visibility =
                        View.GONE
                }

                // The listener captures this row's entry and res, and it is set again on every
                // bind so it follows the entry now shown.
                holderView.setOnSingleClickListener {
                    // In single-select mode every flag is cleared and then the tapped one is
                    // flipped, so the tapped entry always ends up selected. For example, with A
                    // selected, tapping B leaves only B selected, and tapping A again leaves A
                    // still selected.
                    if (!isMulti) {
                        dataSet.forEach {
                            it.selected = false
                        }
                    }
                    // In multi mode only this entry flips, so tapping a selected entry deselects
                    // it.
                    entry.selected = !entry.selected
                    // A full refresh is needed because other rows may have lost their selection.
                    notifyDataSetChanged()
                    // The callback is skipped when the entry has no resource, but the selection
                    // change above still happens.
                    res?.let {
                        onClickListener(this@FHIREntryAdapter, entry)
                    }
                }
            }
        }
    }
}
