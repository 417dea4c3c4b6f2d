/*
 * Renders practitioners as expandable cards, each listing its services with price and bookable
 * state, and tracks service selection across the whole list. onBindViewHolder rebuilds every
 * service row from the PractitionerInfos data on each bind, so row appearance follows the selected
 * flags stored in the data objects, not any view state. Tapping a card header only toggles that
 * card's expansion. Tapping a bookable service may reset selections in every card, then calls
 * onResetListener and onClickListener before refreshing. updateDataset replaces the list and
 * redraws everything.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.PractitionerInfos
import calvidex.it.ersalute.model.fhir.ServiceInfos
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.DecimalType
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.Practitioner

/**
 * Both callbacks default to no-ops, so callers may pass only the list.
 */
class PractitionerInfoAdapter(
    private var dataSet: List<PractitionerInfos>,
    private val onClickListener: (PractitionerInfoAdapter, ServiceInfos, Practitioner?) -> Unit = {  _, _, _,  -> },
    private val onResetListener: (PractitionerInfoAdapter) -> Unit = {},
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Position of the card whose service was last tapped, or null before the first service tap.
    // updateDataset does not reset it, so after new data it may point at a different practitioner.
    private var lastSelectedPractitioner: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every item uses one layout, so a bare anonymous holder is enough; its views are looked
        // up by id on each bind.
        return object: RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.adapter_practitioner_info_layout, parent, false)) {}
    }

    fun updateDataset(newDataSet: List<PractitionerInfos>) {
        dataSet = newDataSet
        // Refreshes the whole list because no diff between the old and new lists is computed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Captured because inside run this refers to itemView, and the click lambdas must pass the
        // adapter to the callbacks.
        val adapter = this
        holder.itemView.run {
            val infos = dataSet[position]
            val medico = infos.medico
            // Falls back to an empty title when the practitioner or its name text is missing.
            var medicoName = "${medico?.name?.text ?: ""}"

            // A recycled view still holds rows from its previous bind, so they are removed first;
            // otherwise rows would pile up.
            findViewById<LinearLayout>(R.id.subItems).removeAllViews()

            infos.listaPrestazioni?.forEachIndexed { indexService , serviceInfos ->

                val view = LayoutInflater.from(context).inflate(R.layout.adapter_pract_service_layout,
                    findViewById(R.id.subItems), false)

                var price = ""
                var enable = false

                // The last coding extension decides whether the service can be booked
                serviceInfos.prestazione?.extension?.forEach { ext ->
                    val value = ext.value
                    when(value) {
                        is Coding -> {
                            // Only Coding extensions change enable, and the code must match
                            // exactly.
                            enable = value.code == "EROGABILE"
                        }
                        is DecimalType -> {
                            // Each decimal extension appends its own price. For example, values
                            // 12.50 and 30 give "12.5€30.0€", and a non-numeric value gives "--€".
                            price += "${value.valueAsString?.toDoubleOrNull() ?: "--"}€"
                        }
                    }
                }

                // Uses the display of the first coding in the regional primary code system. When
                // none matches, the template renders the text null.
                val service = "${serviceInfos.prestazione?.coding?.firstOrNull {
                    it.system == "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione"
                }?.display}\n"

                view.findViewById<TextView>(R.id.text_pract_service).text = service
                view.findViewById<TextView>(R.id.text_service_price).text = price
                // Hides the divider under the last row. For example, with 3 services, the row at
                // index 2 has no divider. Every row is freshly inflated, so the others keep the
                // layout default.
                if(indexService == (infos.listaPrestazioni?.size ?: 1) - 1) {
                    view.findViewById<View>(R.id.divider).visibility = View.INVISIBLE
                }

                if(enable) {
                    if(serviceInfos.selected) {
                        // API 23 and later use the getColor overload that takes a theme; older
                        // devices use the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setBackgroundColor(
                                context.resources.getColor(
                                    R.color.colorBackgroundShadow,
                                    null
                                )
                            )
                            view.findViewById<TextView>(R.id.text_pract_service).setTextColor(
                                context.resources.getColor(
                                    R.color.colorPrimary,
                                    null
                                )
                            )
                        } else {
                            view.findViewById<TextView>(R.id.text_pract_service).setTextColor(context.resources.getColor(R.color.colorPrimary))
                            view.setBackgroundColor(context.resources.getColor(R.color.colorBackgroundShadow))
                        }
                        view.findViewById<ImageView>(R.id.icon_selected).visibility = View.VISIBLE
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setBackgroundColor(
                                context.resources.getColor(
                                    android.R.color.white,
                                    null
                                )
                            )
                            view.findViewById<TextView>(R.id.text_pract_service).setTextColor(
                                context.resources.getColor(
                                    android.R.color.black,
                                    null
                                )
                            )
                        } else {
                            view.setBackgroundColor(context.resources.getColor(android.R.color.white))
                            view.findViewById<TextView>(R.id.text_pract_service).setTextColor(context.resources.getColor(android.R.color.black))
                        }
                        view.findViewById<ImageView>(R.id.icon_selected).visibility =
                            View.INVISIBLE
                    }


                    view.setOnSingleClickListener {
                        // A tap in a different card than last time resets everything. For example,
                        // if card 2 was last selected and a service in card 0 is tapped, card 0
                        // becomes the only selected card and all services are cleared before the
                        // tapped one is set.
                        if (lastSelectedPractitioner == null || lastSelectedPractitioner != position) {
                            // Read before the reset, so the tapped service flips relative to its
                            // state before it was cleared.
                            val select = !serviceInfos.selected
                            lastSelectedPractitioner = position
                            onResetListener(adapter)
                            dataSet.forEachIndexed { i, practitionerInfos ->
                                practitionerInfos.selected = lastSelectedPractitioner?.let { i == it } ?: false
                                practitionerInfos.listaPrestazioni?.forEach {
                                    it.selected = false
                                }
                            }
                            serviceInfos.selected = select
                            onClickListener(adapter, serviceInfos, medico)
                            // Refreshes the whole list because other cards may have collapsed or
                            // lost their selections.
                            notifyDataSetChanged()
                        } else {
                            // In the same card, only this service toggles. Other services there
                            // keep their flags, so several can be selected within one card.
                            serviceInfos.selected = !serviceInfos.selected
                            onClickListener(adapter, serviceInfos, medico)
                            // Only this card changed, so only its position is redrawn.
                            notifyItemChanged(position)
                        }
                    }
                } else {
                    // Non-bookable rows get grey text and a white price background, and no click
                    // listener is attached.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.findViewById<TextView>(R.id.text_service_price).setBackgroundColor(context.resources.getColor(android.R.color.white, null))
                        view.findViewById<TextView>(R.id.text_pract_service).setTextColor(context.resources.getColor(android.R.color.darker_gray, null))
                        view.findViewById<TextView>(R.id.text_service_price).setTextColor(context.resources.getColor(android.R.color.darker_gray, null))
                    } else {
                        view.findViewById<TextView>(R.id.text_service_price).setBackgroundColor(context.resources.getColor(android.R.color.white))
                        view.findViewById<TextView>(R.id.text_pract_service).setTextColor(context.resources.getColor(android.R.color.darker_gray))
                        view.findViewById<TextView>(R.id.text_service_price).setTextColor(context.resources.getColor(android.R.color.darker_gray))
                    }
                }

                findViewById<LinearLayout>(R.id.subItems).addView(view)
            }

            // Takes the first contained resource that is a Location. If there is none, the
            // location title shows empty text.
            val location = medico?.contained?.find {
                it is Location
            }

            val locationName = (location as? Location)?.name

            findViewById<TextView>(R.id.title_pract).text = medicoName
            findViewById<TextView>(R.id.title_loca).text = locationName

            // Expansion follows the same selected flag that service taps set on the card.
            findViewById<LinearLayout>(R.id.subItems).visibility = if(infos.selected) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.icon_expand_pract).rotation = if(infos.selected) 180f else 0f

            // A header tap toggles expansion only; it leaves service selections and
            // lastSelectedPractitioner unchanged.
            setOnSingleClickListener {
                infos.selected = !infos.selected
                notifyItemChanged(position)
            }
        }
    }
}
