/*
 * Feeds a spinner with document categories held in a replaceable list. updateDataset swaps the
 * list and notifies the spinner, which then reads getCount, getItem and getView against the new
 * list. Each row shows the category name. A category that matches the localized choose-category
 * label is drawn in the hint colour, so that placeholder entry reads as a prompt rather than as a
 * real choice.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.DocumentFSEResponse
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Adapter dello spinner delle categorie dei documenti.
 * Mostra il nome della categoria, con il colore del suggerimento per la voce di scelta.
 *
 * @param dataSet - Elementi di cui è costituita la lista
 * @param ctx - Context dell'applicazione
 */
class DocumentCategorySpinnerAdapter(
    private var dataSet: List<DocumentFSEResponse.Payload.Result>,
    private val ctx: Context,
) : BaseAdapter() {

    /**
     * Replaces the list reference, not its contents. notifyDataSetChanged then makes the spinner
     * rebuild its rows from the new list.
     */
    fun updateDataset(newDataSet: List<DocumentFSEResponse.Payload.Result>) {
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
     * Ids are just positions, so the same id can point to a different category after
     * updateDataset.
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
            when (it.categoria) {
                rowView.resources.getString(R.string.choose_category_label) -> {
                    rowView.findViewById<TextView>(R.id.text_spinner)
                        .setTextColor(rowView.resources.getColor(R.color.colorHintLabel))
                }
                else -> {
                    rowView.findViewById<TextView>(R.id.text_spinner)
                        .setTextColor(rowView.resources.getColor(R.color.colorPrimaryVariant))
                }
            }
            rowView.findViewById<TextView>(R.id.text_spinner).text = it.categoria
        }
        return rowView
    }
}
