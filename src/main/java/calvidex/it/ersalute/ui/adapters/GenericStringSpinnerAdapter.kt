/*
 * Feeds a list of strings to a spinner or another AdapterView, showing each string as text in
 * adapter_spinner_layout. updateDataset swaps in a whole new list and tells the view to redraw.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class GenericStringSpinnerAdapter(
    private var dataSet:List<String>, private val ctx:Context
    ):BaseAdapter()
{
    fun updateDataset(newDataSet: List<String>){
        dataSet=newDataSet
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any = dataSet[position]
    override fun isEmpty()=dataSet.isEmpty()
    override fun getItemId(position: Int)=position.toLong()

    override fun getCount() =dataSet.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new view is inflated on every call, and convertView is not reused.
        val view = View.inflate(ctx, R.layout.adapter_spinner_layout,null)
        val entry = dataSet[position]
        view.findViewById<TextView>(R.id.text_spinner).text = entry
        return view
    }

}
