/*
 * Backs the screen that lists the user's reservations, and handles changing and cancelling a
 * selected one. Each repository result LiveData is wrapped with Transformations.map in init, so
 * its Event mapping runs only while the derived LiveData is observed. Request methods read the
 * "authorization" account value, falling back to an empty string, and hand it to a repository.
 * Modification and cancellation read selectedReservation.value, so setSelectedRes must already
 * have been applied. Both clear and onCleared call clearCalls on all three repositories.
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.interfaces.CallManager
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.repository.OrganizationsRepository
import calvidex.it.ersalute.repository.ReservationsRepository
import calvidex.it.ersalute.repository.UsersRepository
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.mapAvailability

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import javax.inject.Inject

import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.CodeType
import org.hl7.fhir.instance.model.CodeableConcept
import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.DiagnosticOrder
import org.hl7.fhir.instance.model.OperationOutcome
import org.hl7.fhir.instance.model.Order
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Parameters
import org.hl7.fhir.instance.model.Patient
import org.hl7.fhir.instance.model.StringType
import org.hl7.fhir.instance.model.UriType

/**
 * Built by injection with the three repositories; the Application gives access to account data
 * through getApplication.
 */
class YourReservationViewModel @Inject constructor(
    private val reservationRepository: ReservationsRepository,
    private val usersRepository: UsersRepository,
    private val organizationsRepository: OrganizationsRepository,
    applicationContext: Application
) : AndroidViewModel(applicationContext), CallManager {

    /**
     * Holds the reservation chosen in the UI, and getModifyReservationsOrganizations and
     * cancelReservation read it synchronously.
     */
    private val selectedReservation: MutableLiveData<AvailabilitiesInfos> = MutableLiveData<AvailabilitiesInfos>()

    /**
     * These result holders are read from the repositories once, at construction, and each one
     * feeds one of the mapped states below.
     */
    private val userResult: MutableLiveData<FHIRBundle> = usersRepository.userResponse
    val userState: LiveData<Event<Patient>>
    private val organizationResult: MutableLiveData<FHIRBundle> =
        organizationsRepository.organizationsReservationsResponse
    private val organizationState: LiveData<Event<FHIRBundle>>

    private val reservationResult: MutableLiveData<FHIRBundle> =
        usersRepository.userReservationsLoggedResponse
    private val reservationState: LiveData<Event<List<AvailabilitiesInfos>>>

    private val yourReservationResult: MutableLiveData<FHIRBundle> =
        usersRepository.userYourReservationsResponse
    private val yourReservationState: LiveData<Event<List<AvailabilitiesInfos>>>

    private val modifyReservationOrganizationsResponse: MutableLiveData<FHIRBundle> =
        organizationsRepository.organizationsModifyReservationsResponse
    private val modifyReservationOrganizationsState: LiveData<Event<FHIRBundle>>

    private val cancelReservationResult: MutableLiveData<FHIRBundle> =
        reservationRepository.cancelReservationsResponse
    private val cancelReservationState: LiveData<Event<OperationOutcome>>

    init {
        // Takes the first bundle entry as a Patient, so an empty bundle or a first entry of
        // another type throws when the mapping runs.
        userState = Transformations.map(userResult) { response ->
            Event(
                response.getEntries()[0].resource as Patient
            )
        }
        organizationState = Transformations.map(organizationResult) { res ->
            Event(res)
        }
        // mapAvailability's result is cast to an Event of availability lists; the same conversion
        // serves both reservation results.
        reservationState = Transformations.map(reservationResult) { res ->
            mapAvailability(res) as Event<List<AvailabilitiesInfos>>
        }
        yourReservationState = Transformations.map(yourReservationResult) { res ->

            mapAvailability(res) as Event<List<AvailabilitiesInfos>>
        }
        modifyReservationOrganizationsState = Transformations.map(
            modifyReservationOrganizationsResponse
        ) { res ->
            Event(res)
        }
        // Uses the first OperationOutcome entry in the bundle; with none, a new empty
        // OperationOutcome is wrapped, so observers always receive a non-null outcome.
        cancelReservationState = Transformations.map(cancelReservationResult) { res ->
            val resources = res.getEntries().find { entry -> entry.resource is OperationOutcome }
            Event(resources?.resource as OperationOutcome? ?: OperationOutcome())
        }
    }

    /**
     * Call repositories clear methods
     */
    override fun clear() {
        reservationRepository.clearCalls()
        organizationsRepository.clearCalls()
        usersRepository.clearCalls()
    }

    /**
     * Call repositories clear methods
     *
     * @see onCleared
     */
    override fun onCleared() {
        // Repository calls are cleared before the superclass teardown runs.
        reservationRepository.clearCalls()
        organizationsRepository.clearCalls()
        usersRepository.clearCalls()
        super.onCleared()
    }

    /**
     * Return the observed reservation's info
     *
     * @return LiveData<AvailabilitiesInfos>
     */
    fun getSelectedRes(): LiveData<AvailabilitiesInfos> {
        return selectedReservation
    }

    /**
     * Set the selected reservation
     *
     * @param encounter: AvailabilitiesInfos
     */
    fun setSelectedRes(encounter: AvailabilitiesInfos) {
        // postValue can be called from any thread, but the value is applied later on the main
        // thread, so an immediate read may still see the previous reservation.
        selectedReservation.postValue(encounter)
    }

    /**
     * Return [userResult] content
     *
     * @return Patient
     */
    fun peekUserState(): Patient {
        // Reads the current value synchronously. With no value yet, the non-null cast receives
        // null and throws.
        return userResult.value?.getEntries()?.get(0)?.resource as Patient
    }

    /**
     * Get organization for reservation when stated
     *
     * @param selected: Patient
     */
    fun getOrganizations(selected: Patient) {
        // The request bundle holds the patient first, then a Basic resource whose code carries the
        // flag_online system with code "1".
        val params = FHIRBundle()
        params.addEntry(selected)
        val flag = Basic()
        val codeFlag = CodeableConcept()
        val onlineFlag = codeFlag.addCoding()
        onlineFlag.systemElement =
            UriType("http://salute.regione.emilia-romagna.it/cup_app/flag_online")
        onlineFlag.codeElement = CodeType("1")
        flag.code = codeFlag
        params.addEntry(flag)
        organizationsRepository.searchOrganizationsForReservations(
            getApplication<Application>().getAccountData("authorization") ?: "",
            params
        )
    }

    fun getOrganizationState(): LiveData<Event<FHIRBundle>> {
        return organizationState
    }

    /**
     * Re-posts the current organizations result to notify observers again
     */
    fun refreshOrganizationResult() {
        // Re-posting the same bundle makes the mapping run again, so observers receive a new Event
        // wrapping the same data.
        organizationResult.value?.let {
            organizationResult.postValue(it)
        }
    }

    fun getReservationState(): LiveData<Event<List<AvailabilitiesInfos>>> {
        return reservationState
    }

    fun getYourReservationState(): LiveData<Event<List<AvailabilitiesInfos>>> {
        return yourReservationState
    }

    /**
     * The three overloads send the same status list ("03", "02", "01") and differ only in
     * codAzienda: omitted here, taken from an Organization, or passed as a string.
     */
    fun getReservation(fiscalCode: String) {
        usersRepository.getYourReservations(
            getApplication<Application>().getAccountData("authorization") ?: "",
            fiscalCode,
            listOf("03", "02", "01")
        )
    }

    /**
     * codAzienda is the value of the organization's first identifier, or an empty string when it
     * has none.
     */
    fun getReservation(fiscalCode: String, org: Organization) {
        usersRepository.getYourReservations(
            getApplication<Application>().getAccountData("authorization") ?: "",
            fiscalCode,
            listOf("03", "02", "01"),
            codAzienda = org.identifier?.firstOrNull()?.value ?: ""
        )
    }

    fun getReservation(fiscalCode: String, org: String) {
        usersRepository.getYourReservations(
            getApplication<Application>().getAccountData("authorization") ?: "",
            fiscalCode,
            listOf("03", "02", "01"),
            codAzienda = org
        )
    }

    fun getModifyReservationOrganizationsState(): LiveData<Event<FHIRBundle>> {
        return modifyReservationOrganizationsState
    }

    fun getModifyReservationsOrganizations(patient: Patient) {
        val accountData =
            getApplication<Application>().getAccountData("authorization") ?: ""
        // Always null; it is only the fallback when the selected reservation has no appointment
        // id.
        val newAppointmentId: String? = null

        val bundle = FHIRBundle().apply {
            addEntry(patient)

            // Prestazioni code
            val prestations = selectedReservation.value?.listaPrestazioni?.map { it.copy() }
            // This is the first Order contained in the selected availability, and both extensions
            // below read their codes from it.
            val indications =
                selectedReservation.value?.disponibilita?.contained?.find { it is Order } as Order?

            val order = Order().apply {
                // Each service becomes a contained DiagnosticOrder linked through a local "#"
                // reference. For two services, the ids are diagnosticOrder0 and diagnosticOrder1,
                // and the details point to #diagnosticOrder0 and #diagnosticOrder1.
                prestations?.forEachIndexed { idx, it ->
                    val contained = DiagnosticOrder().apply {
                        this.id = "diagnosticOrder$idx"
                        this.addItem().apply { this.code = it.code }
                    }
                    this.addContained(contained)
                    this.addDetail().apply {
                        this.reference = "#diagnosticOrder$idx"
                    }
                }

                // This copies the modulistica_prescrittiva code from the matching extension of the
                // source Order. If that extension is missing or not a Coding, the code element
                // stays null.
                this.addExtension()?.apply {
                    this.urlElement = UriType("http://progetto-sole.it/fhir/modulistica_prescrittiva")
                    this.setValue(Coding().apply {
                        this.systemElement =
                            UriType("http://salute.regione.emilia-romagna.it/modulistica_prescrittiva")
                        this.codeElement = (indications?.extension?.find {
                            it.url == "http://progetto-sole.it/fhir/modulistica_prescrittiva"
                        }?.value as? Coding)?.codeElement
                    })
                }
                // The order's "when" value comes from the selected reservation's priority.
                this.`when` = selectedReservation.value?.getOrderPriority()
            }
            addEntry(order)

            // The code of the regime_erogazione extension is null when the extension is absent,
            // and is then sent as StringType(null).
            val erogationRegime = (indications?.extension?.find {
                it?.url == "http://progetto-sole.it/fhir/regime_erogazione"
            }?.value as? Coding)?.code

            // These parameters name the reservation to change and the erogation regime.
            val parameters = Parameters().apply {
                this.addParameter()
                    .apply {
                        name = "cod_prenotazione_da_cambiare"
                        value = StringType(selectedReservation.value?.getIdAppointment() ?: newAppointmentId)
                    }

                this.addParameter()
                    .apply {
                        name = "regime_erogazione"
                        value = StringType(erogationRegime)
                    }
            }

            addEntry(parameters)
        }

        // The bundle is sent in entry order: patient, order, then parameters.
        organizationsRepository.searchModifyOrganizations(
            accountData,
            bundle
        )
    }

    fun getCancelReservationState(): LiveData<Event<OperationOutcome>> {
        return cancelReservationState
    }

    /**
     * Cancel selected reservation
     */
    fun cancelReservation(fiscalCode: String) {

        val accountData =
            getApplication<Application>().getAccountData("authorization") ?: ""
        // The id depends on the channel. ONLINE reservations use the appointment id, and any other
        // channel, including a null one, uses the organization's reservation code. A missing id
        // becomes an empty string.
        val idAppointment = if (getSelectedRes().value?.getChannelType() == "ONLINE") {
            getSelectedRes().value?.getIdAppointment()
        } else {
            getSelectedRes().value?.getIdReservationOrgCode()
        } ?: ""
        // This is the value of the first identifier of the reservation's azienda, or an empty
        // string.
        val codRegione =
            getSelectedRes().value?.azienda?.identifier?.firstOrNull()?.value ?: ""
        // When the channel type is null, ONLINE is sent as the target.
        val target = getSelectedRes().value?.getChannelType() ?: "ONLINE"
        // The email is the first telecom value of the loaded patient. If there is no user result,
        // or its first entry is not a Patient, the as? cast yields null and an empty string is
        // sent.
        val email =
            (userResult.value?.getEntries()?.firstOrNull()?.resource as? Patient)
                ?.telecom?.firstOrNull()?.value ?: ""

        reservationRepository.cancelYourReservation(
            accountData,
            idAppointment,
            fiscalCode,
            codRegione,
            target,
            email
        )
    }
}
