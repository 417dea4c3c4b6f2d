/*
 * Shows one recap card per AvailabilitiesInfos in a pager. Each card shows part of the appointment
 * code, and shows a payment code and an online-payment button only when the booking's FHIR
 * extensions allow it. Every value is read again on each bind from the item's disponibilita
 * identifiers and extensions. Missing fields fall back to empty text or zero. Taps go back to the
 * owning screen through the two constructor callbacks, and each callback receives the whole item.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.URL_STATO_INCASSO
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.DecimalType

class ViewPagerReservationRecapAdapter(
    private val list: List<AvailabilitiesInfos>,
    val onOpenPdfListener: (AvailabilitiesInfos) -> Unit,
    val onPayOnlineListener: (AvailabilitiesInfos) -> Unit
) : RecyclerView.Adapter<ViewPagerReservationRecapAdapter.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return ViewHolder(layoutInflater.inflate(R.layout.adapter_reservation_recap_cards, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        val item = list[position]
        // Takes the value of the first identifier whose system matches the appointment-code
        // system. Yields an empty string when disponibilita, its identifiers or a matching entry
        // is missing.
        val appo_id = item.disponibilita?.identifier?.filter { it.system == "http://sanita.regione.emilia-romagna.it/codice_appuntamento" }?.map{ it.value }?.firstOrNull() ?: ""

        // Shows only the third dot-separated segment. For example, "A.B.C.D" shows "C". A code
        // with fewer than three segments, including the empty fallback, shows nothing.
        view.findViewById<TextView>(R.id.text_appo).text = appo_id.split(".").getOrNull(2) ?: ""
        val paymentCode = item.disponibilita?.extension?.filter { it.url == "http://progetto-sole.it/fhir/codice_incasso" }?.map {(it.value as? Coding)?.code }?.firstOrNull()
        val paymentState = item.disponibilita?.extension?.filter { it.url == URL_STATO_INCASSO }?.map {(it?.value as? Coding)?.code }?.firstOrNull()
        // A missing extension, a value that is not a DecimalType, or text that does not parse as a
        // double all become 0.0. Any of these hides the payment views.
        val importoTotale = item.disponibilita?.extension?.filter { it.url == "http://progetto-sole.it/fhir/prenotazione/importo_totale" }?.map {(it.value as? DecimalType)?.valueAsString?.toDoubleOrNull() }?.firstOrNull() ?: 0.0
        // Online payment is offered only for a positive amount whose payment state is not "r"
        if (
            (paymentCode==null || paymentCode?.isNotEmpty()==true)
            && importoTotale>0
            && paymentState?.lowercase()?.trim() != "r"
        ) {
            // An empty payment code hides both views. A null code still shows the button, and the
            // code text is then empty.
            view.findViewById<TextView>(R.id.text_payment_code).visibility = View.VISIBLE
            view.findViewById<AppCompatButton>(R.id.button_pay_online).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.text_payment_code).text = paymentCode
            view.findViewById<AppCompatButton>(R.id.button_pay_online).setOnSingleClickListener {
                // The pay callback runs only when the item has a disponibilita.
                item.disponibilita?.let {
                    onPayOnlineListener(item)
                }
            }
        } else {
            // Visibility is reset in both branches because a recycled holder keeps whatever the
            // previous item set. INVISIBLE keeps the space the views take up in the card.
            view.findViewById<TextView>(R.id.text_payment_code).visibility = View.INVISIBLE
            view.findViewById<AppCompatButton>(R.id.button_pay_online).visibility = View.INVISIBLE
        }

        // Rebound on every bind so a recycled card opens the PDF of its current item, not the one
        // it showed before.
        view.findViewById<AppCompatButton>(R.id.button_open_pdf).setOnSingleClickListener {
            onOpenPdfListener(item)
        }
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
