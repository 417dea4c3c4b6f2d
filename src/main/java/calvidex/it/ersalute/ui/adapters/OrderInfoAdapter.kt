/*
 * Shows prescription orders in a RecyclerView and lets the user toggle which rows are selected.
 * Each row is filled from the order's contained diagnostic order. The adapter keeps a running
 * count of selected rows beside each item's own selected flag. A click flips the flag, adjusts the
 * count, redraws that row and reports through one of three callbacks. Once four rows are selected,
 * only deselection is accepted.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.OrderInfos
import calvidex.it.ersalute.utils.formatToFullYearString
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import org.hl7.fhir.instance.model.CodeableConcept
import org.hl7.fhir.instance.model.DiagnosticOrder

/**
 * All three callbacks default to doing nothing, and each receives this adapter and the clicked
 * item.
 */
class OrderInfoAdapter(private val dataSet: List<OrderInfos>, private val onClickListener: (OrderInfoAdapter, OrderInfos) -> Unit = { _, _ -> }, private val onMaxClickListener: (OrderInfoAdapter, OrderInfos) -> Unit = { _, _ -> }, private val onLabClickListener: (OrderInfoAdapter, OrderInfos) -> Unit = { _, _ -> } ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Starts at zero and changes only through clicks. It is not computed from the selected flags
    // the items arrive with.
    private var listSelectedCount = 0
    fun getSelectedCount() = listSelectedCount



    // True only when at least two items are laboratory orders.
    private fun hasMultipleLabOrders() = dataSet.filter { it.isLaboratorio() }.size > 1

    private fun hasAtLeastOneLabSelected():Boolean = dataSet.any{ it.isLaboratorio()  && it.selected}

    // The holder keeps no view references, so onBindViewHolder looks up every child view by id on
    // each bind.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.getContext())
            .inflate(
                R.layout.adapter_order_info_layout,
                parent,
                false
            )
    ) {}


    override fun getItemCount() = dataSet.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        holder.itemView.apply {
            var infos = dataSet[position]
            // Each item must contain a resource whose lowercased type name is "diagnosticorder".
            // If none is found, the cast of null to the non-null DiagnosticOrder throws.
            val order = (infos.impegnativa?.contained?.find{ it.resourceType.toString().toLowerCase(Locale.getDefault()) == "diagnosticorder" }) as DiagnosticOrder
            val items = order.item
            val isLab = infos.isLaboratorio()

            // An identifier "123" on a lab order shows as "123" with "Branca di laboratorio" on a
            // second line. With no identifier, the text starts with "null".
            val id = "${infos.impegnativa?.identifier?.firstOrNull()?.value.toString()}${if (isLab) "\nBranca di laboratorio" else ""}"

            val date = infos.impegnativa?.date?.formatToFullYearString()


            val topicCode = (infos .impegnativa?.reason as? CodeableConcept)?.coding?.firstOrNull()?.display


            val reddito = infos.getFasciaReddito()
            val esenzione = infos.getEsenzione()

            val doctor = infos.getMedico()

            var itemsString = ""
            // Writes one line per service from the first coding's display, each ending in a
            // newline. A missing display is written as "null".
            for (item in items){
                itemsString += "${item.code.coding.firstOrNull()?.display}\n"

            }




            findViewById<TextView>(R.id.order_id).text = id
            findViewById<TextView>(R.id.text_date).text = date
            findViewById<TextView>(R.id.text_prescritto).text = doctor
            topicCode?.let{ findViewById<TextView>(R.id.text_quesito).text = it }
            reddito?.let{ findViewById<TextView>(R.id.text_reddito).text = it }
            esenzione?.let{  findViewById<TextView>(R.id.text_esenzione).text = it }

            // The question text and its label are hidden together when the topic is null or blank.
            if (topicCode.isNullOrBlank()){
                findViewById<TextView>(R.id.text_quesito).visibility = View.GONE
                findViewById<TextView>(R.id.label_quesito).visibility = View.GONE
            }else{
                findViewById<TextView>(R.id.text_quesito).visibility = View.VISIBLE
                findViewById<TextView>(R.id.label_quesito).visibility = View.VISIBLE

            }

            // An exemption takes precedence over an income band. INVISIBLE keeps the hidden
            // group's space in the layout, while GONE removes both groups when neither value is
            // present.
            if (!esenzione.isNullOrBlank()){
                findViewById<Group>(R.id.group_esenzione).visibility = View.VISIBLE
                findViewById<Group>(R.id.group_reddito).visibility = View.INVISIBLE
            } else if (!reddito.isNullOrBlank()){
                findViewById<Group>(R.id.group_esenzione).visibility = View.INVISIBLE
                findViewById<Group>(R.id.group_reddito).visibility = View.VISIBLE
            } else{
                findViewById<Group>(R.id.group_esenzione).visibility = View.GONE
                findViewById<Group>(R.id.group_reddito).visibility = View.GONE
            }




            findViewById<TextView>(R.id.text_services).text = itemsString

            // Both branches set the background and the icon, so a recycled row never keeps the
            // previous item's look.
            if (infos.selected){
                // The two-argument getColor exists from API 23 onward; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setBackgroundColor(context.resources.getColor(R.color.colorBackgroundShadow, null))
                } else {
                    setBackgroundColor(context.resources.getColor(R.color.colorBackgroundShadow))
                }
                findViewById<ImageView>(R.id.icon_selected).visibility = View.VISIBLE
            } else{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setBackgroundColor(context.resources.getColor(android.R.color.white, null))
                } else {
                    setBackgroundColor(context.resources.getColor(android.R.color.white))
                }

                findViewById<ImageView>(R.id.icon_selected).visibility = View.GONE
            }


            setOnSingleClickListener {
                // at most four orders can be selected at once
                if (listSelectedCount  < 4) {

                    // Below the limit, a click can go either way. With a count of 3, selecting one
                    // more makes it 4, and later selections then take the branch below.
                    if (infos.selected) {

                        listSelectedCount-=1
                    } else {

                        listSelectedCount+=1
                    }

                    // Runs before the flag flips. It fires only when a lab order is being
                    // selected, no lab order is selected yet, and the list holds two or more lab
                    // orders.
                    if (hasMultipleLabOrders()  && isLab && !infos.selected && !hasAtLeastOneLabSelected()){
                        onLabClickListener.invoke(this@OrderInfoAdapter, infos)
                    }

                    infos.selected = !infos.selected
                    // Uses the position captured at bind time to redraw only this row.
                    notifyItemChanged(position)
                    onClickListener.invoke(this@OrderInfoAdapter, infos)
                    return@setOnSingleClickListener

                }else{
                    // At the limit, only an already selected row can change, and only by being
                    // deselected.
                    if (infos.selected) {

                        listSelectedCount-=1

                        infos.selected = !infos.selected

                        notifyItemChanged(position)
                        onClickListener.invoke(this@OrderInfoAdapter, infos)
                        return@setOnSingleClickListener

                    }
                }

                // Reached only at the limit when an unselected row is clicked. For example, with a
                // count of 4, clicking an unselected row leaves the count at 4 and calls this.
                onMaxClickListener.invoke(this@OrderInfoAdapter, infos)
            }



        }

    }
}
