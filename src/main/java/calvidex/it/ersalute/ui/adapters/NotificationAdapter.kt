/*
 * Lists notification preferences with one switch per result, labelled with the notification
 * description. Whether the switch is checked and whether it is enabled both come from the first
 * entry of canali. A tap reports the switch's checked state after the toggle, together with the
 * result, to onClickListener.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.NotificationsListResponse
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Switch

import androidx.recyclerview.widget.RecyclerView

class NotificationAdapter(
    private val dataSet: List<NotificationsListResponse.Payload.Result>,
    private val onClickListener: (Boolean, NotificationsListResponse.Payload.Result) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {


        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_notification_layout, parent, false)

        return object : RecyclerView.ViewHolder(v) {}
    }

    override fun getItemCount(): Int {

        return dataSet.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val view = holder.itemView

            with(dataSet[position]) {

                view.findViewById<Switch>(R.id.notification_switch).text =
                        notifica?.descrizione

                val switch = view.findViewById<Switch>(R.id.notification_switch)

                // A null or empty canali, or a null selezionato, leaves the switch unchecked.
                switch.isChecked = canali?.firstOrNull()?.selezionato ?: false

                switch.setOnSingleClickListener {

                    // Inside with, this is the Result, so the label is needed to reach the
                    // adapter's listener property.
                    this@NotificationAdapter.onClickListener((it as Switch).isChecked, this)
                }

                // Only the first channel decides whether the switch can be changed
                val enable = canali?.let {

                    // An empty list gives false here, and a null canali falls through to run,
                    // which also gives false.
                    it.isNotEmpty() && it.first().modificabile

                } ?: run {

                    false
                }

                switch.isEnabled = enable

                // A disabled switch is drawn at half opacity, so it looks inactive as well as
                // ignoring taps.
                switch.alpha = if(enable == false) .5f else 1f
        }
    }
}
