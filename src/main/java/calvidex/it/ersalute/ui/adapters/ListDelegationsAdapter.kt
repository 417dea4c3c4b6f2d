/*
 * Shows the delegations from the profile payload as settings cards. Each bind fills in the name,
 * fiscal code, address, profile description and state. Server dates in yyyy-MM-dd form are
 * converted to the app's display format through formatToDefaultString. The revocation and refusal
 * rows are shown or hidden on every bind, because recycled cards keep the visibility they were
 * last given.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.ProfileResponse
import calvidex.it.ersalute.utils.formatToDefaultString

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

class ListDelegationsAdapter(private val list: List<ProfileResponse.Payload.Delega>) :
    RecyclerView.Adapter<ViewHolderDelegations>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDelegations {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_settings_delegations, parent, false)
        return ViewHolderDelegations(v)
    }

    override fun onBindViewHolder(holder: ViewHolderDelegations, position: Int) {
        val data = list[position]
        holder.name.text = "${data.nome} ${data.cognome}"
        holder.fiscalCode.text = data.codiceFiscale
        holder.address.text = data.indirizzo
        holder.type_delegations.text = data.profile?.descrizione

        // The parser matches the server's year-month-day strings and is created again on every
        // bind.
        val serverPattern = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // A null request date becomes an empty string through the elvis fallback, so the card
        // never shows the word null.
        val dataRichiesta = data.dataRichiesta?.let { serverPattern.parse(it)
            ?.formatToDefaultString() }
            ?: ""

        holder.sendingDate.text = dataRichiesta

        val dataInizio = data.dataInizio?.let { serverPattern.parse(it)?.formatToDefaultString() }
            ?: ""
        val dataFine = data.dataFine?.let { serverPattern.parse(it)?.formatToDefaultString() }
            ?: ""

        // Each missing bound falls back to empty, so with neither date present the text reads "Dal
        // al ", with the spaces still there.
        holder.delegationValidity.text = "Dal $dataInizio al $dataFine"

        // Revocation and refusal rows are shown only when their date is present. Otherwise both
        // the title and the value are hidden. A recycled card may come hidden, so a present date
        // shows them again.
        if (data.dataRevoca != null) {
            val dataRevoca = data.dataRevoca?.let { serverPattern.parse(it)?.formatToDefaultString() } ?: ""
            holder.revocationDate.text = dataRevoca
            // These title and value views are found by id on each bind, because the holder has no
            // fields for them.
            holder.itemView.findViewById<TextView>(R.id.revocation_title).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.revocation_text).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.revocation_title).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.revocation_text).visibility = View.GONE
        }

        if (data.dataRifiuto != null) {
            val dataRifiuto = data.dataRifiuto?.let { serverPattern.parse(it)?.formatToDefaultString() } ?: ""
            holder.refusalDate.text = dataRifiuto
            holder.itemView.findViewById<TextView>(R.id.refusal_title).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.refusal_text).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.refusal_title).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.refusal_text).visibility = View.GONE
        }

        // The state is shown exactly as it is received, with no mapping to a label.
        holder.inProgressTypeDelegation.text = data.stato
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
