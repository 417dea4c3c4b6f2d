/*
 * Lists reservations in a RecyclerView, one AvailabilitiesInfos per row, or an empty-state layout
 * when isEmptyState is set. Each row shows the start of the Appointment contained in the entry's
 * disponibilita, split into day name, day number, month, year and time, plus the azienda and
 * struttura names. The empty-state button calls onClickListener with null, and each row's button
 * calls it with that row's entry.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.databinding.AdapterHomeReservationBinding
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Locale

import org.hl7.fhir.instance.model.Appointment
import org.hl7.fhir.instance.model.ResourceType

class HomeReservationAdapter(
    private var dataset: List<AvailabilitiesInfos>,
    private val isEmptyState: Boolean = false,
    val onClickListener: (entry: AvailabilitiesInfos?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This only needs to differ from 0, the default view type, so onCreateViewHolder can choose
     * between the two layouts.
     */
    private val EMPTYSTATE = 3333

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            EMPTYSTATE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.adapter_home_empty_state,
                        parent, false
                    )
                return EmptyStateViewHolder(view)
            }
            else -> {
                val item = DataBindingUtil.inflate<AdapterHomeReservationBinding>(
                    LayoutInflater.from(parent.context),
                    R.layout.adapter_home_reservation, parent, false
                )
                return ReservationViewHolder(item)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val type = super.getItemViewType(position)
        // The flag applies to every position, so all rows are empty-state rows or none are.
        return if (isEmptyState)
            EMPTYSTATE
        else
            type
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyStateViewHolder) {
            val holderView = holder.itemView

            val addReservationButton =
                holderView.findViewById<MaterialButton>(R.id.new_reservation_button)

            addReservationButton.setOnSingleClickListener {
                onClickListener(null)
            }
        } else {
            // Any holder that is not an empty-state holder was created as a ReservationViewHolder
            // by onCreateViewHolder, so this cast holds.
            val holder = holder as ReservationViewHolder
            val entry = dataset[position]
            // Takes the first contained resource whose type is Appointment. If there is none, or
            // if disponibilita or contained is null, date is null.
            val date =
                entry.disponibilita?.contained?.find {
                    it.resourceType == ResourceType.Appointment
                }?.let {
                    it as? Appointment
                }?.start
            // Each field falls back to "-" when no date was found. The patterns use the device
            // locale and capitalize upper-cases the first letter, so with an English locale the
            // day shows as "Tue" and the month as its full name.
            holder.binding.day = date?.let {
                SimpleDateFormat("EEE", Locale.getDefault()).format(it).capitalize()
            } ?: "-"
            holder.binding.dayNumber = date?.let {
                SimpleDateFormat("d", Locale.getDefault()).format(it)
            } ?: "-"
            holder.binding.month = date?.let {
                SimpleDateFormat("MMMM", Locale.getDefault()).format(it).capitalize()
            } ?: "-"
            holder.binding.year = date?.let {
                SimpleDateFormat("yyyy", Locale.getDefault()).format(it)
            } ?: "-"
            holder.binding.hour = date?.let {
                // Uses a 24-hour clock, so an appointment at 2:05 pm shows as 14:05.
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(it)
            } ?: "-"
            // A missing organization or structure name gives empty text rather than "-".
            holder.binding.organization = entry.azienda?.name ?: ""
            holder.binding.location = entry.struttura?.name ?: ""
            holder.binding.buttonShowReservation.setOnSingleClickListener {
                onClickListener(entry)
            }
        }
    }
}
