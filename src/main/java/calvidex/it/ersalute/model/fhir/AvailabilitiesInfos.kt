package calvidex.it.ersalute.model.fhir

import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.formatToFullYearString

import android.os.Parcel
import android.os.Parcelable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.hl7.fhir.instance.model.Appointment
import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.DecimalType
import org.hl7.fhir.instance.model.Encounter
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.Order
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Patient
import org.hl7.fhir.instance.model.Practitioner
import org.hl7.fhir.instance.model.ResourceType

data class AvailabilitiesInfos(

    var disponibilita : Encounter? = null,
    var azienda : Organization? = null,
    var struttura : Location? = null,
    var unitaErogante : Location? = null,
    var listaPrestazioni : List<Basic>? = null,
    var links : List<FHIRLink>? = null,
    var medico : Practitioner? = null,
    var selected : Boolean = false
) : Parcelable {

    /**
     * returns the name of the structure that is related to the requested availability
     */
    fun getStructure() : String? {

        return struttura?.name

    }

    /**
     * returns the full structure information concatenated in a unique string
     */
    fun getStructureFullDescription() : String {

        // Missing parts become empty strings, so the result is never null. For example, unit "A",
        // structure "B" and address lines "x" and "y" give "A\npresso B\nx-y".
        return StringBuilder("")
            .append(unitaErogante?.name.orEmpty())
            .append("\npresso ").append(struttura?.name.orEmpty()).append("\n")
            .append(unitaErogante?.address?.line?.map { it.value }?.joinToString("-") ?: "")
            .toString()

    }

    /**
     * returns the name of the organization offering the requested availability
     */
    fun getOrganization() : String? {

        return azienda?.name

    }

    /**
     * Returns the identifier which allows the user to identify the reservation
     */
    fun getIdReservation(): String? {

        // Takes the first identifier whose system matches, and null when there is none.
        return disponibilita?.identifier?.find { it.system == "http://sanita.regione.emilia-romagna.it/codice_richiesta_prenotazione" }?.value

    }

    /**
     * Returns the identifier which allows the user to identify the appointment
     */
    fun getIdAppointment(): String? {

        return disponibilita?.identifier?.find { it.system == "http://sanita.regione.emilia-romagna.it/codice_appuntamento" }?.value

    }

    /**
     * Returns the identifier which allows the user to identify the appointment in the org system
     */
    fun getIdReservationOrgCode(): String? {

        return disponibilita?.identifier?.find { it.system == "http://sanita.regione.emilia-romagna.it/codice_appuntamento_aziendale" }?.value

    }

    /**
     * this method takes all types of erogated services from the custom element
     * "listaPrestazioni" and returns them in a grouped String
     */
    fun getListServices() : String {

        var list = ""

        // Adds one line per service, each ending in a newline (empty for a service without a
        // display); a null or empty list gives "".
        listaPrestazioni?.forEach { item ->

            list += item.code.coding?.find { it.system == "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione" }?.display.orEmpty() + "\n"
        }

        return list
    }

    /**
     * returns the list of available services
     */
    fun getRawListServices() : List<Coding?> {

        val list = mutableListOf<Coding?>()

        listaPrestazioni?.forEach {

            // Adds one entry per Basic, using an empty Coding when no primary coding matches, so
            // positions line up with listaPrestazioni.
            list.add(it.code.coding?.find { it.system == "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione" } ?: Coding())
        }

        return list

    }

    /**
     * returns the name of the assisted patient of the appointment
     */
    fun getAssisted() : String?  {

        val patient = disponibilita?.contained?.firstOrNull { it is Patient } as? Patient

        val name = patient?.name?.firstOrNull()

        // Missing parts are left out, so a patient without a name gives "".
        return StringBuilder().append(name?.given?.firstOrNull()?.value.orEmpty())
            .append(" ").append(name?.family?.firstOrNull()?.value.orEmpty()).toString().trim()

    }

    /**
     * returns the date of the appointment as a string, optionally with the full year
     */
    fun getDate(displayFullYear : Boolean = false): String {

        val appointment = disponibilita?.contained?.firstOrNull() { it is Appointment } as? Appointment

        val date = appointment?.start

        var data = ""

        if (date != null) {

            data +=  if (displayFullYear) date.formatToFullYearString() else date.formatToDefaultString()

        }

        return data
    }

    /**
     * return the date in the Date format
     */
    fun getDateRaw() : Date? {

        val appointment = disponibilita?.contained?.firstOrNull() { it is Appointment }

        return (appointment as? Appointment)?.start
    }

    /**
     * Returns the time of the appointment in the HH:mm format
     */
    fun getHours(): String {

        val appointment = disponibilita?.contained?.firstOrNull { it is Appointment } as? Appointment

        val date = appointment?.start

        // HH is the 24-hour clock, so 14:05 stays "14:05".
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())

        var ora = ""

        if (date != null) {

            ora += format.format(date)
        }

        return ora
    }

    /**
     * returns the channel of the appointment
     */
    fun getState(): String? {

        // Only the first type of the encounter is checked.
        return disponibilita?.type?.firstOrNull()?.coding?.find { it.system == "http://sanita.regione.emilia-romagna.it/canale_prenotazione" }?.codeElement?.value

    }

    /**
     * returns the regime of the appointment
     */
    fun getRegime(): String? {

        // Only the first contained Order is considered, and the result is null when the extension
        // value is not a Coding.
        val order = disponibilita?.contained?.find { it is Order } as? Order

        return (order?.extension?.find { it?.url == "http://progetto-sole.it/fhir/regime_erogazione" }?.value as?  Coding)?.code

    }

    /**
     * returns the prescriptive code of the appointment
     */
    fun getModulistica() : String? {

        val order = disponibilita?.contained?.find { it is Order } as? Order

        return (order?.extension?.find { it?.url == "http://progetto-sole.it/fhir/modulistica_prescrittiva" }?.value as?  Coding)?.code

    }

    /**
     * returns the url of the link with the given relation
     */
    fun getDocumentLink(relation : String) : String {

        // Uses the first link with a matching relation and gives "" when there is none.
        return StringBuilder("").append(links?.find { it.relation == relation }?.url ?: "").toString()

    }

    /**
     * returns the code of the channel type of the appointment
     */
    fun getChannelType() : String {

        // Same lookup as getState, but it returns the code and gives "" instead of null.
        return StringBuilder("").append(disponibilita?.type?.firstOrNull()?.coding?.find { it.system == "http://sanita.regione.emilia-romagna.it/canale_prenotazione" }?.code ?: "").toString()

    }

    /**
     * returns the "when" of the first contained order that has one
     */
    fun getOrderPriority() : Order.OrderWhenComponent? {

        // Unlike getRegime, this checks every contained Order and returns the "when" of the first
        // one that has it.
        val orders = disponibilita?.contained?.filter { it.resourceType == ResourceType.Order }?.map { it as Order } ?: listOf<Order>()

        return orders.find { it.hasWhen() }?.`when`

    }

    /**
     * returns the total amount of the reservation
     */
    fun getPrice() : Double? {

        // Parses the decimal from its string form, so "12.50" gives 12.5; the result is null when
        // the extension is missing or not a DecimalType.
        val importo = (disponibilita?.extension?.find { it.url == "http://progetto-sole.it/fhir/prenotazione/importo_totale" }?.value as? DecimalType)?.valueAsString

        return importo?.toDoubleOrNull()

    }

    override fun describeContents(): Int {

        return 0
    }

    override fun writeToParcel(parcel: Parcel, p1: Int) {

        // Fields are written in exactly the order createFromParcel reads them, so any field added
        // or reordered must change both methods together. A null resource goes through
        // writeSerializable as null and comes back as null.
        parcel.writeSerializable(disponibilita)
        parcel.writeSerializable(azienda)
        parcel.writeSerializable(struttura)
        parcel.writeSerializable(unitaErogante)

        // Each list is written as a presence flag (1 or 0), then its size, then its items, so that
        // null and empty survive the round trip as distinct values.
        listaPrestazioni?.let {

            parcel.writeInt(1)

            parcel.writeInt(it.count())

            it.forEach { basic ->

                parcel.writeSerializable(basic)
            }

        } ?: kotlin.run { parcel.writeInt(0) }

        links?.let {

            parcel.writeInt(1)

            parcel.writeInt(it.count())

            it.forEach { item ->

                item.writeToParcel(parcel, 0)
            }

        } ?: kotlin.run { parcel.writeInt(0) }

        parcel.writeSerializable(medico)

        // The Boolean is stored as 1 or 0 and read back as true for any nonzero value.
        parcel.writeInt(if (selected) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AvailabilitiesInfos> = object : Parcelable.Creator<AvailabilitiesInfos> {

            override fun createFromParcel(parcel: Parcel): AvailabilitiesInfos {

                return AvailabilitiesInfos(
                    parcel.readSerializable() as Encounter?,
                    parcel.readSerializable() as Organization?,
                    parcel.readSerializable() as Location?,
                    parcel.readSerializable() as Location?,
                    if (parcel.readInt() != 0) ArrayList<Basic>().apply {
                        // Reads exactly the count that was written, so the parcel stays aligned
                        // for the fields that follow.
                        repeat(parcel.readInt()) {
                            add(parcel.readSerializable() as Basic)
                        }
                    } else { null },
                    if (parcel.readInt() != 0) ArrayList<FHIRLink>().apply {
                        repeat(parcel.readInt()) {
                            // Each link is read back with FHIRLink's own CREATOR, which must
                            // consume the same bytes that FHIRLink.writeToParcel wrote.
                            add(FHIRLink.CREATOR.createFromParcel(parcel))
                        }
                    } else { null },
                    parcel.readSerializable() as Practitioner?,
                    parcel.readInt() != 0
                )

            }

            override fun newArray(size: Int): Array<AvailabilitiesInfos?> {

                return  arrayOfNulls(size)
            }
        }
    }
}
