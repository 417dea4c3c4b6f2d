/*
 * Shows filter menu entries in a spinner, one row per entry, labelled with its descrizione.
 * updateDataset replaces the list and notifies the spinner, which re-reads count and rows from the
 * new list. No entry is styled differently from the others.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.DocumentMenuFilterResponse
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class DocumentMenuSpinnerAdapter(
    private var dataSet: List<DocumentMenuFilterResponse.Payload.Result>,
    private val ctx: Context,
) : BaseAdapter() {

    fun updateDataset(newDataSet: List<DocumentMenuFilterResponse.Payload.Result>) {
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
        // A new row is inflated on every call, with no parent, and is filled only with the entry's
        // descrizione.
        val rowView = View.inflate(ctx, R.layout.adapter_spinner_layout, null)
        dataSet[position].also {
            rowView.findViewById<TextView>(R.id.text_spinner).text = it.descrizione
        }
        return rowView
    }
}
