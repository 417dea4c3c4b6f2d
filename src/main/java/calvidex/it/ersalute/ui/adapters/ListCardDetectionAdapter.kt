/*
 * Shows a list of Detection records as RecyclerView cards. onCreateViewHolder inflates
 * card_detection_layout and the ViewHolder looks up its text views once per card. onBindViewHolder
 * then copies the hour, fiscal code, day, month and year of the item at the given position into
 * those views.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.monitoring.Detection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ListCardDetectionAdapter(private val list : List<Detection>, var listener: (Detection)->Unit = {}) :
    RecyclerView.Adapter<ListCardDetectionAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_detection_layout, parent, false)
        return ViewHolder(v)
    }

    // Every displayed field is assigned on each bind, so a recycled card never keeps text from the
    // item it showed before.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = list[position]

        holder.title.text = data.ora
        holder.description.text = data.codice_fiscale
        holder.day.text=data.day
        holder.month.text=data.month
        holder.year.text=data.year

    }

    override fun getItemCount(): Int {
        return list.size
    }

    // Looks up the card's views once at creation, so binds only set text and never search the view
    // tree.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title_card_hour)
        var description: TextView = view.findViewById(R.id.fiscal_code)
        var day: TextView = view.findViewById(R.id.day_label)
        var month: TextView = view.findViewById(R.id.month_label)
        var year: TextView = view.findViewById(R.id.year_label)
        var line: View = view.findViewById(it.miliaris.ersalute.R.id.line)
    }
}
