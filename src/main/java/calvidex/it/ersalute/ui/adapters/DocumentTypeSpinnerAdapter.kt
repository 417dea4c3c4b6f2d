/*
 * Lists document types in a spinner, showing each type's descrizione. updateDataset swaps the list
 * and notifies the spinner so that it re-reads count and rows. A type whose descrizione equals the
 * localized choose-typology label is drawn in the hint colour, which marks it as the prompt entry.
 * Every other type uses the primary variant colour.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.DocumentFSEResponse
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class DocumentTypeSpinnerAdapter(
    private var dataSet: List<DocumentFSEResponse.Payload.Result.TipoDocumento>,
    private val ctx: Context,
) : BaseAdapter() {

    fun updateDataset(newDataSet: List<DocumentFSEResponse.Payload.Result.TipoDocumento>) {
        dataSet = newDataSet
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return dataSet.size
    }

    override fun getItem(position: Int): Any {
        return dataSet[position]
    }

    /**
     * Positions double as ids, so an id only holds for the current list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun isEmpty(): Boolean {
        return dataSet.isEmpty()
    }

    override fun getView(position: Int, convertView: View?, p2: ViewGroup?): View {
        val rowView = View.inflate(ctx, R.layout.adapter_spinner_layout, null)
        dataSet[position].also {
            // The match is against the string resource in the current locale. The placeholder must
            // carry exactly that text to be shown in the hint colour.
            when (it.descrizione) {
                rowView.resources.getString(R.string.choose_typology_label) -> {
                    rowView.findViewById<TextView>(R.id.text_spinner)
                        .setTextColor(rowView.resources.getColor(R.color.colorHintLabel))
                }
                else -> {
                    rowView.findViewById<TextView>(R.id.text_spinner)
                        .setTextColor(rowView.resources.getColor(R.color.colorPrimaryVariant))
                }
            }
            rowView.findViewById<TextView>(R.id.text_spinner).text = it.descrizione
        }
        return rowView
    }
}
