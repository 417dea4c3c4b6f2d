/*
 * Fills a spinner from FHIR bundle entries and picks each row's label by the runtime type of the
 * entry's resource. updateDataset replaces the list and notifies the spinner to rebuild its rows.
 * Organization and Location show their name, and Basic shows the display of its first code coding.
 * Any other resource type shows the fixed label "TUTTE".
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.FHIRBundle
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.Organization

class ERSpinnerAdapter(
    private var dataSet: List<FHIRBundle.FHIREntry>,
    private val ctx: Context,
) : BaseAdapter() {

    fun updateDataset(newDataSet: List<FHIRBundle.FHIREntry>) {
        dataSet = newDataSet
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return dataSet.size
    }

    override fun getItem(position: Int): Any {
        return dataSet[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun isEmpty(): Boolean {
        return dataSet.isEmpty()
    }

    override fun getView(position: Int, convertView: View?, p2: ViewGroup?): View {
        val rowView = View.inflate(ctx, R.layout.adapter_spinner_layout, null)
        val entry = dataSet[position]
        entry.resource.also {
            when (it) {
                is Organization -> {
                    rowView.findViewById<TextView>(R.id.text_spinner).text = it.name
                }
                is Location -> {
                    rowView.findViewById<TextView>(R.id.text_spinner).text = it.name
                }
                is Basic -> {
                    // Only the first coding is read, so further codings on the same Basic resource
                    // are never shown.
                    rowView.findViewById<TextView>(R.id.text_spinner).text = it.code.coding[0].display
                }
                else -> {
                    // This fixed label appears for every entry whose resource is neither an
                    // Organization, a Location nor a Basic.
                    rowView.findViewById<TextView>(R.id.text_spinner).text = "TUTTE"
                }
            }
        }

        return rowView
    }
}
