/*
 * Shows the doctors from the profile payload as settings cards, one per entry. Each bind fills in
 * the name, doctor type, health authority, address, phone numbers and email. It then builds a
 * single opening-hours text with one block per clinic.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.ProfileResponse

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class ListDoctorsAdapter(private val list: List<ProfileResponse.Payload.Medici>) :
    RecyclerView.Adapter<ViewHolderDoctors>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDoctors {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_settings_doctors, parent, false)
        return ViewHolderDoctors(v)
    }

    override fun onBindViewHolder(holder: ViewHolderDoctors, position: Int) {
        val data = list[position]
        holder.name.text = "${data.nome} ${data.cognome}"
        holder.doctorType.text = data.tipoMedico?.descrizione
        holder.ausl.text = data.azienda
        holder.address.text = data.indirizzo
        // A missing number leaves its label with nothing after it, so both phone lines always
        // appear.
        holder.phone.text = "Num. fisso: ${data.telefono ?: ""} \nMobile: ${data.cellulare ?: ""}"
        holder.mail.text = data.email

        // Each clinic adds its address and seven day lines and ends with a blank line. A missing
        // day reads "Chiuso". A null or empty clinic list leaves this field as an empty string.
        var openhours = ""

        data.ambulatori?.forEach {
            openhours+="Ambulatorio: ${it.indirizzo ?: ""}"
            openhours+="\nLunedi: ${it.lunedi ?: "Chiuso"}"
            openhours+="\nMartedi: ${it.martedi ?: "Chiuso"}"
            openhours+="\nMercoledi: ${it.mercoledi ?: "Chiuso"}"
            openhours+="\nGiovedi: ${it.giovedi ?: "Chiuso"}"
            openhours+="\nVenerdi: ${it.venerdi ?: "Chiuso"}"
            openhours+="\nSabato: ${it.sabato ?: "Chiuso"}"
            openhours+="\nDomenica: ${it.domenica ?: "Chiuso"}\n\n"
        }

        holder.openHours.text = openhours
        holder.descriptionPrimaryCure.text = data.ncp
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
