/*
 * Backs a four-page profile pager: personal data, doctors, consents and delegations. Each page has
 * its own layout and holder, selected by position. Every page reads the current patient payload.
 * updateDataset replaces that payload but only rebinds the consents page. On the consents page,
 * the switches edit a per-bind working copy of the patient. The save and cancel buttons are
 * enabled only while the copy differs from the saved patient, as judged by hasToRefreshConsent,
 * and both acknowledgement checkboxes are ticked. Saving hands the copy to
 * onConsentChangeListener. The adapter's own patient changes only when updateDataset is called.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.ProfileResponse
import calvidex.it.ersalute.utils.formatToFullYearString

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Page positions, which are also the view types returned by getItemViewType.
 */
const val DATI = 0
const val MEDICI = 1
const val CONSENSI = 2
const val DELEGHE = 3

/**
 * These keys equal the literals passed to onLinkPressed by the two consent notice links.
 */
const val FLAG_CONSENSI = "consensi"
const val FLAG_CONSEGNA = "consegna"

class ViewPagerSettingsProfileAdapter(
    private val titleList: List<String>,
    private var patient: ProfileResponse.Payload,
    private val onConsentChangeListener: (ProfileResponse.Payload) -> Unit,
    private val onLinkPressed: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only the consents page is refreshed. The data, doctors and delegations pages keep showing
     * the old payload until they are bound again for another reason.
     */
    fun updateDataset(patient: ProfileResponse.Payload) {
        this.patient = patient
        notifyItemChanged(CONSENSI)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> ViewHolderData(parent)
            1 -> ViewHolderDoctors(parent)
            2 -> ViewHolderConsensus(parent)
            3 -> ViewHolderDelegations(parent)
            else -> throw RuntimeException("Errore")
        }
    }

    /**
     * Each position is its own view type. Any position above 3 throws, so titleList must not hold
     * more than four entries.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            else -> throw RuntimeException("Errore")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemView = holder.itemView

        when (holder) {

            is ViewHolderData -> {

                patient.let {
                    itemView.findViewById<TextView>(R.id.text_number).text = it.cellulare ?: ""
                    itemView.findViewById<TextView>(R.id.text_email).text = it.email ?: ""
                    itemView.findViewById<TextView>(R.id.ausl_text).text = it.auslAssistenza?.descrizione
                    itemView.findViewById<TextView>(R.id.income_bracket_text).text = it.fasciaReddito?.descrizione
                }

                // Builds one four-line block per exemption, with a blank line after each. For
                // example, an exemption with no codice and no ausl shows "Esenzione: Nessuna"
                // followed by "Ausl: -".
                patient.esenzioni.let { list ->
                    val text = itemView.findViewById<TextView>(R.id.exemptions_text)
                    if (list == null || list.isEmpty()) {
                        text.text = "Nessuna"
                    } else {
                        var toSet = ""
                        for (esenzione in list) {
                            // SimpleDateFormat.parse throws a ParseException when a non-null date
                            // does not match yyyy-MM-dd. Null dates skip parsing and show "-".
                            val dateFormat =  SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                            val inizioValidita = esenzione.inizioValidita?.let { dateFormat.parse(it) }
                            val fineValidita = esenzione.fineValidita?.let { dateFormat.parse(it) }
                            val codice = esenzione.codice ?: "Nessuna"
                            val descrizione = esenzione.descrizione ?: ""
                            val ausl = esenzione.ausl ?: "-"
                            val inizioValiditaFormatted = inizioValidita?.formatToFullYearString() ?: "-"
                            val fineValiditaFormatted = fineValidita?.formatToFullYearString() ?: "-"
                            toSet += "Esenzione: $codice $descrizione \n" +
                                    "Ausl: $ausl \n" +
                                    "Inizio validità: $inizioValiditaFormatted \n" +
                                    "Fine validità: $fineValiditaFormatted\n\n"
                        }
                        text.text = toSet
                    }
                }
            }

            is ViewHolderDoctors -> {

                patient.medici.let {
                    // A new adapter and layout manager are created on every bind. A null doctor
                    // list shows an empty list.
                    holder.recyclerDoctors.adapter = ListDoctorsAdapter(it ?: emptyList())
                    holder.recyclerDoctors.layoutManager = LinearLayoutManager(holder.itemView.context)
                }
            }

            is ViewHolderConsensus -> {

                // Working copy edited by the switches, compared against the saved patient
                val updatedPatient = patient.copy(
                    alimentazione = patient.alimentazione?.copy() ?: ProfileResponse.Payload.Alimentazione(),
                    consegnaFse = patient.consegnaFse?.copy() ?: ProfileResponse.Payload.ConsegnaFse(),
                    consultazione = patient.consultazione?.copy() ?: ProfileResponse.Payload.Consultazione(),
                    recuperoStorico = patient.recuperoStorico?.copy() ?: ProfileResponse.Payload.RecuperoStorico(),
                    visibilita = patient.visibilita?.copy()
                )

                val switch3 = itemView.findViewById<Switch>(R.id.switch_consent3)
                val switch4 = itemView.findViewById<Switch>(R.id.label_consent)

                // Both buttons start disabled on every bind. They become enabled only through
                // toggleButtons after a later change.
                itemView.findViewById<AppCompatButton>(R.id.button_save).isEnabled = false
                itemView.findViewById<AppCompatButton>(R.id.button_cancel).isEnabled = false

                itemView.findViewById<TextView>(R.id.check_info1_desc).text =
                    Html.fromHtml(
                        "Presa visione dell'<span style=\"color: #00ccff;\"><u>Informativa</u></span> sui consensi FSE",
                        null,
                        null
                    )

                itemView.findViewById<TextView>(R.id.check_info1_desc).setOnClickListener {
                    onLinkPressed.invoke("consensi")
                }

                itemView.findViewById<TextView>(R.id.check_info2_desc).text =
                    Html.fromHtml(
                        "Presa visione dell'<span style=\"color: #00ccff;\"><u>Informativa</u></span> sulla consegna dei referti tramite FSE",
                        null,
                        null
                    )

                itemView.findViewById<TextView>(R.id.check_info2_desc).setOnClickListener {
                    onLinkPressed.invoke("consegna")
                }

                itemView.findViewById<TextView>(R.id.switch_consent4_descr).text =
                    Html.fromHtml(
                        "Acconsentendo permetti la consultazione dei dati e documenti presenti nel tuo FSE " +
                                "a tutti i professionisti che ti hanno in cura. Puoi decidere in qualsiasi momento quali dati " +
                                "e documenti non rendere visibili. <br><b>Se non acconsenti, i documenti saranno visibili solo a te.</b></br>",
                        null,
                        null
                    )

                // Re-evaluated on each call. It compares the adapter's current patient with this
                // bind's working copy.
                val shouldRefresh = { patient.hasToRefreshConsent(updatedPatient) }

                // Ticking either acknowledgement box does not change the copy. It only re-checks
                // whether the buttons may be enabled.
                itemView.findViewById<CheckBox>(R.id.check_info1).setOnCheckedChangeListener { compoundButton, b ->
                    shouldRefresh.invoke().let {
                        toggleButtons(itemView, it)
                    }
                }

                itemView.findViewById<CheckBox>(R.id.check_info2).setOnCheckedChangeListener { compoundButton, b ->
                    shouldRefresh.invoke().let {
                        toggleButtons(itemView, it)
                    }
                }

                // Detach the previous listener before restoring the saved state
                switch3.setOnCheckedChangeListener { _, _ -> }
                // The working copy always has a consegnaFse object, because a missing one was
                // replaced by a default. So the writes in the listener below always land.
                switch3.isChecked = updatedPatient.consegnaFse?.consenso == true
                switch3.setOnCheckedChangeListener { compoundButton, b ->
                    updatedPatient.consegnaFse?.consenso = b
                    shouldRefresh.invoke().let {
                        toggleButtons(itemView, it)
                    }
                }

                switch4.setOnCheckedChangeListener { _, _ -> }
                // The no-op listener set just above keeps this restore from writing into the
                // working copy of an earlier bind of the same recycled view.
                switch4.isChecked = updatedPatient.consultazione?.consenso == true
                switch4.setOnCheckedChangeListener { compoundButton, b ->
                    updatedPatient.consultazione?.consenso = b
                    shouldRefresh.invoke().let {
                        toggleButtons(itemView, it)
                    }
                }

                // Restores both switches to the saved patient. Each switch whose state actually
                // changes fires its listener, which writes the saved value back into the working
                // copy and recomputes the button state.
                itemView.findViewById<AppCompatButton>(R.id.button_cancel).setOnClickListener{
                    switch3.isChecked = patient.consegnaFse?.consenso == true
                    switch4.isChecked = patient.consultazione?.consenso == true
                }

                // Only the working copy is handed over. The adapter's patient and the switches
                // stay as they are until updateDataset is called.
                itemView.findViewById<AppCompatButton>(R.id.button_save).setOnClickListener {
                    onConsentChangeListener.invoke(updatedPatient)
                }
            }

            is ViewHolderDelegations -> {

                val delegations = patient.delegheEffettuate ?: listOf()

                // The empty-state text is shown only when there are no delegations, including when
                // the field is null.
                itemView.findViewById<TextView>(R.id.empty_state_text).visibility = if (delegations.isEmpty()) View.VISIBLE else View.GONE
                holder.recyclerDelegations.adapter = ListDelegationsAdapter(delegations)
                holder.recyclerDelegations.layoutManager = LinearLayoutManager(holder.itemView.context)
            }
        }
    }

    /**
     * Both buttons are enabled only when all three conditions hold: there is a change, and both
     * acknowledgement boxes are ticked. For example, a flipped switch with only check_info1 ticked
     * leaves both buttons disabled.
     */
    fun toggleButtons(view: View, shouldRefresh: Boolean) {

        val shouldEnable = shouldRefresh &&
                view.findViewById<CheckBox>(R.id.check_info1).isChecked &&
                view.findViewById<CheckBox>(R.id.check_info2).isChecked

        view.findViewById<AppCompatButton>(R.id.button_save).isEnabled = shouldEnable
        view.findViewById<AppCompatButton>(R.id.button_cancel).isEnabled = shouldEnable
    }

    /**
     * The page count follows titleList, not the four fixed view types.
     */
    override fun getItemCount(): Int {
        return titleList.size
    }

    class ViewHolderData(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewpager_settings_profile_data, parent, false))
    /**
     * The nested list view is looked up once per holder and reused on every bind.
     */
    class ViewHolderDoctors(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewpager_settings_profile_doctors, parent, false)) {
        var recyclerDoctors: RecyclerView = itemView.findViewById(R.id.recycler_list_doctors)
    }
    class ViewHolderConsensus(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewpager_settings_profile_consensus, parent, false))
    class ViewHolderDelegations(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.viewpager_settings_profile_delegations, parent, false)) {
        var recyclerDelegations: RecyclerView = itemView.findViewById(R.id.recycler_list_delegations)
    }
}
