/*
 * Holds what the user picks while changing an existing reservation (orders, organization, date,
 * chosen slots, services) and turns those picks into FHIR bundles for the repositories.
 * setSelectedOrders tags each order with codes for the current use case, and setSelectedService
 * rebuilds the orders' contained DiagnosticOrder from the chosen services and stores them again.
 * searchAvailabilities and changeReservation then read that shared state, plus the reservation
 * stored with setAvailabilityInfos, to build the request bundles. Repository responses come back
 * as LiveData, each wrapped in an Event. Until setAvailabilityInfos is called, the channel,
 * appointment and reservation codes in both requests are null.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.interfaces.CallManager
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.model.fhir.OrderInfos
import calvidex.it.ersalute.repository.OrganizationsRepository
import calvidex.it.ersalute.repository.ReservationsRepository
import calvidex.it.ersalute.repository.UsersRepository
import calvidex.it.ersalute.utils.copyKeepingContainedIds
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.formatToDateType
import calvidex.it.ersalute.utils.mapAvailability

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import java.util.Date

import javax.inject.Inject

import org.hl7.fhir.instance.model.Appointment
import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.ContactPoint
import org.hl7.fhir.instance.model.DateType
import org.hl7.fhir.instance.model.DiagnosticOrder
import org.hl7.fhir.instance.model.Encounter
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.Order
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Parameters
import org.hl7.fhir.instance.model.Patient
import org.hl7.fhir.instance.model.Reference
import org.hl7.fhir.instance.model.ReferralRequest
import org.hl7.fhir.instance.model.ResourceType
import org.hl7.fhir.instance.model.StringType

/**
 * Both clear and onCleared drop the pending calls of all three repositories, so a call can be cut
 * short without waiting for the ViewModel to be destroyed.
 */
class ModifyReservationViewModel @Inject constructor(
    private val reservationRepository: ReservationsRepository,
    private val organizationsRepository: OrganizationsRepository,
    private val usersRepository: UsersRepository,
    applicationContext: Application
) : AndroidViewModel(applicationContext),
    CallManager {

    /**
     * The reservation being modified. Its channel type, appointment id, reservation id, medico and
     * struttura all feed the search and change requests.
     */
    private var selectedAvailabilityInfos: AvailabilitiesInfos? = null
    /**
     * Decides which modulistica and regime codes setSelectedOrders attaches, whether
     * setSelectedService reuses the existing orders or builds a fresh Order, and whether the
     * organization can be changed.
     */
    var useCase: UseCase = UseCase.ORDERSSN
    /**
     * Only compared with "ALTRO": in changeReservation any other value is sent as "ONLINE".
     */
    private var channelType: String = "ONLINE"

    /**
     * ORDERSSN is the only case that leaves orders untagged and keeps the stored orders in
     * setSelectedService; LP_PRACTITIONER and LP_SERVICE both fall into the else branch of
     * setSelectedOrders.
     */
    enum class UseCase {
        ORDERSSN,
        LA,
        SP,
        SPORT,
        LP_PRACTITIONER,
        LP_SERVICE
    }

    private val selectedOrdersData = MutableLiveData<List<OrderInfos>>()
    private val selectedOrganizationData = MutableLiveData<Organization>()
    private var selectedDateData = MutableLiveData<Date>()
    private val selectedAvailabilitiesData = MutableLiveData<List<AvailabilitiesInfos>>()
    private val selectedServiceData = MutableLiveData<List<Basic>>()

    private val modifyReservationResult = reservationRepository.modifyReservationResponse
    /**
     * Each repository emission is wrapped in a new Event before the UI sees it.
     */
    val modifyReservationState = Transformations.map(modifyReservationResult) {
        Event(it)
    }

    private val modifyReservationOrganizationsResponse =
        organizationsRepository.organizationsModifyReservationsResponse
    /**
     * Keeps only the bundle entries whose resource is an Organization. peekOrganizationsState
     * reads the same value synchronously.
     */
    val modifyReservationOrganizationsState =
        Transformations.map(modifyReservationOrganizationsResponse) { bundle ->
            Event(
                bundle.getEntries().filter { pair -> pair.resource is Organization })
        }

    private val availabilitiesResult = reservationRepository.searchModifyAvailabilitiesResponse

    /**
     * mapAvailability builds the Event, and the cast only narrows its element type.
     */
    val availabilitiesState = Transformations.map(availabilitiesResult) { bundle ->
        mapAvailability(bundle) as Event<List<AvailabilitiesInfos>>
    }

    var emailContactInfo: String = ""
    var phoneContactInfo: String = ""

    /**
     * Same as onCleared, minus super.onCleared, so the ViewModel stays usable afterwards.
     */
    override fun clear() {
        reservationRepository.clearCalls()
        organizationsRepository.clearCalls()
        usersRepository.clearCalls()
    }

    override fun onCleared() {
        reservationRepository.clearCalls()
        organizationsRepository.clearCalls()
        usersRepository.clearCalls()
        super.onCleared()
    }

    fun getAvailabilityInfos(): AvailabilitiesInfos? {
        return selectedAvailabilityInfos
    }

    fun setAvailabilityInfos(availabilitiesInfos: AvailabilitiesInfos) {
        selectedAvailabilityInfos = availabilitiesInfos
    }

    fun setChannelType(ct: String) {
        channelType = ct
    }

    /**
     * Example: channelType "ALTRO" gives true whatever the use case, and "ONLINE" with LA gives
     * false.
     */
    fun isOrganizationChangeDisabled(): Boolean {
        return channelType == "ALTRO" || useCase == UseCase.LP_PRACTITIONER || useCase == UseCase.SPORT
    }

    fun getSelectedOrders(): LiveData<List<OrderInfos>> {
        return selectedOrdersData
    }

    /**
     * Orders are changed in place: each call appends a new pair of extensions to every impegnativa
     * before the list is published.
     */
    fun setSelectedOrders(orderInfos: List<OrderInfos>) {
        for (order in orderInfos) {
            // Example: SP gives modulistica "2" and regime "03", while LP_SERVICE falls to the
            // else branch and gets "2" and "02".
            when(useCase) {
                UseCase.ORDERSSN -> { }
                UseCase.LA -> {
                    setModulisticaAndRegime(order, "5", "01")
                }
                UseCase.SP -> {
                    setModulisticaAndRegime(order, "2", "03")
                }
                UseCase.SPORT -> {
                    setModulisticaAndRegime(order, "11", "01")
                }
                else -> {
                    setModulisticaAndRegime(order, "2", "02")
                }
            }
        }
        selectedOrdersData.value = orderInfos
    }

    /**
     * Adds two Coding extensions, modulistica then regime, to the order's impegnativa. It does
     * nothing when the impegnativa is null.
     */
    private fun setModulisticaAndRegime(
        orderInfos: OrderInfos,
        modulistica: String,
        regime: String
    ) {
        orderInfos.impegnativa?.addExtension()?.apply {
            url = "http://progetto-sole.it/fhir/modulistica_prescrittiva"
            setValue(
                Coding().apply {
                    system = "http://salute.regione.emilia-romagna.it/modulistica_prescrittiva"
                    code = modulistica
                })
        }
        orderInfos.impegnativa?.addExtension()?.apply {
            url = "http://progetto-sole.it/fhir/regime_erogazione"
            setValue(
                Coding().apply {
                    system = "http://salute.regione.emilia-romagna.it/regime_erogazione"
                    code = regime
                })
        }
    }

    fun getSelectedOrganization(): LiveData<Organization> {
        return selectedOrganizationData
    }

    /**
     * The id is cleared on the caller's own object, since it is not copied first, before the
     * organization is stored for later bundles.
     */
    fun setSelectedOrganization(organization: Organization) {
        organization.id = null
        selectedOrganizationData.value = organization
    }

    fun getSelectedDate(): LiveData<Date> {
        return selectedDateData
    }

    fun setSelectedDate(date: Date) {
        selectedDateData.value = date
    }

    /**
     * Swaps in a new LiveData instead of clearing the value, so observers of the old instance see
     * no change. searchAvailabilities then finds no date and omits data_da.
     */
    fun resetSelectedDate() {
        selectedDateData = MutableLiveData<Date>()
    }

    fun getSelectedEncounters(): LiveData<List<AvailabilitiesInfos>> {
        return selectedAvailabilitiesData
    }

    fun setSelectedEncounters(availabilitiesInfos: List<AvailabilitiesInfos>) {
        selectedAvailabilitiesData.value = availabilitiesInfos
    }

    fun getSelectedService(): LiveData<List<Basic>> {
        return selectedServiceData
    }

    /**
     * The new services are stored first, because both branches below read them back from
     * selectedServiceData.
     */
    fun setSelectedService(service: List<Basic>?) {
        selectedServiceData.value = service
        if (useCase == UseCase.ORDERSSN) {
            // Deep copies, so rebuilding the DiagnosticOrders never alters the order objects
            // already published in selectedOrdersData.
            val orderInfosList =
                selectedOrdersData.value?.map { orderInfos ->
                OrderInfos(
                    orderInfos.impegnativa?.copyKeepingContainedIds(),
                    orderInfos.aziendeRef?.map { aziendaReferente -> aziendaReferente.copy() },
                    orderInfos.medicoPrescrittore?.copy(),
                    orderInfos.selected,
                    orderInfos.branche?.map { it.copy() }
                )
            } ?: mutableListOf()
            // Each order gets a DiagnosticOrder named after its position. With two orders, the
            // first gets diagnosticOrder0 and the second diagnosticOrder1, and each is linked
            // through a detail reference "#diagnosticOrderN".
            orderInfosList.forEachIndexed { i, orderInfos ->
                orderInfos.impegnativa?.contained
                    ?.filter { it.resourceType == ResourceType.DiagnosticOrder }
                    ?.forEach { diagnosticOrder ->
                        orderInfos.impegnativa?.contained?.apply {
                            // filter has already produced a separate list, so removing from
                            // contained while looping over it does not modify the list being
                            // iterated.
                            remove(orderInfos.impegnativa?.contained?.find { resource -> resource.id == diagnosticOrder.id })
                        }
                    }
                val id = "diagnosticOrder$i"
                val diagnosticOrder = DiagnosticOrder()
                diagnosticOrder.id = id
                selectedServiceData.value?.forEach { prestazione ->
                    if (orderInfos.impegnativa?.identifier
                            ?.find { it.system == "http://mef.gov.it/ricetta" }?.value ==
                        prestazione.code.extension.find { it.url == "http://progetto-sole.it/fhir/mef_ricetta_prestazione" }?.let { it.value as? Coding }?.code
                    ) {
                        diagnosticOrder.addItem().setCode(prestazione.code)
                    }
                }
                orderInfos.impegnativa?.apply {
                    addContained(diagnosticOrder)
                    addDetail().reference = "#$id"
                }
            }
            // For ORDERSSN this stores the rebuilt copies without tagging them.
            setSelectedOrders(orderInfosList)
        } else {
            // Other use cases drop any previous orders and wrap every chosen service in one new
            // Order under diagnosticOrder0, which setSelectedOrders then tags.
            val orderInfosList = mutableListOf<OrderInfos>()
            val order = Order()
            val id = "diagnosticOrder0"
            val diagnosticOrder = DiagnosticOrder()
            diagnosticOrder.id = id
            selectedServiceData.value?.forEach { prestazione ->
                diagnosticOrder.addItem().setCode(prestazione.code)
            }
            order.contained
                ?.filter { it.resourceType == ResourceType.DiagnosticOrder }
                ?.forEach { diagnosticOrderd ->
                    order.contained?.apply {
                        remove(order.contained?.find { resource -> resource.id == diagnosticOrderd.id })
                    }
                }
            order.addContained(diagnosticOrder)
            order.addDetail().reference = "#$id"
            orderInfosList.add(OrderInfos(order))
            setSelectedOrders(orderInfosList)
        }
    }

    /**
     * Returns an empty list while the mapped LiveData holds no value, for example before it has
     * had an active observer.
     */
    fun peekOrganizationsState(): List<Organization> {
        val organizations = mutableListOf<Organization>()
        modifyReservationOrganizationsState.value?.value?.forEach { entry ->
            if (entry.resource?.resourceType == ResourceType.Organization) {
                organizations.add(entry.resource as Organization)
            }
        }
        return organizations
    }

    /**
     * Collects, from the last availability search response, the Locations that have no address.
     * The list is empty when there is no response yet.
     */
    fun getLocationsForFilter(): List<Location> {
        val location = mutableListOf<Location>()
        availabilitiesResult.value?.getEntries()?.forEach {
            if (it.resource is Location) {
                if (!(it.resource as Location).hasAddress()) {
                    location.add(it.resource as Location)
                }
            }
        }
        return location
    }

    /**
     * Builds the bundle in this order: patient, organization (an empty Organization if none is
     * selected), each order's impegnativa with its contained prescriber and azienda, the remaining
     * aziende, the parameters, the medico, then a location.
     */
    fun searchAvailabilities(patient: Patient, loc: Location? = null) {
        val bundle = FHIRBundle()

        bundle.addEntry(patient)
        bundle.addEntry(selectedOrganizationData.value ?: Organization())

        selectedOrdersData.value?.forEach { order ->
            var org: Organization? = null
            // A copy, so that a repeated search does not add the prescriber and the azienda to the
            // stored order once more.
            order.impegnativa?.copyKeepingContainedIds()?.apply {
                order.medicoPrescrittore?.let { addContained(it) }
                // organization managing one of the prescriber's roles
                org = order.aziendeRef?.firstOrNull { ar ->
                    order.medicoPrescrittore?.practitionerRole?.any { practitioner ->
                        practitioner.managingOrganization?.reference?.contains(
                            ar.id ?: "n/a"
                        ) == true
                    } == true
                }
                org?.let { addContained(it) }
            }?.also {
                bundle.addEntry(it)
            }
            // Aziende already contained in the impegnativa are skipped. When no azienda matched,
            // org?.id is null, so aziende whose id is also null are skipped too.
            order.aziendeRef?.forEach {
                if (it.id != org?.id) {
                    bundle.addEntry(it)
                }
            }
        }

        val parameters = Parameters()

        parameters.addParameter().apply {
            name = "tipo_prenotazione"
            setValue(
                Coding().apply {
                    system = "http://sanita.regione.emilia-romagna.it/canale_prenotazione"
                    code = selectedAvailabilityInfos?.getChannelType()
            })
        }

        parameters.addParameter().apply {
            name = "cod_prenotazione_da_cambiare"
            value = StringType(selectedAvailabilityInfos?.getIdAppointment())
        }

        // data_da is sent only when a date has been selected.
        selectedDateData.value?.let { date ->
            parameters.addParameter().apply {
                name = "data_da"
                setValue(DateType(date.formatToDateType()))
            }
        }
        selectedAvailabilityInfos?.medico?.also {
            bundle.addEntry(it)
        }

        bundle.addEntry(parameters)
        // An explicit location replaces the struttura of the reservation being modified.
        if (loc != null) {
            bundle.addEntry(loc)
        } else {
            selectedAvailabilityInfos?.struttura?.also {
                bundle.addEntry(it)
            }
        }
        // An empty token is sent when the account has no "authorization" data.
        reservationRepository.searchModifyAvailabilities(
            getApplication<Application>().getAccountData(
                "authorization"
            ) ?: "",
            bundle
        )
    }

    /**
     * Builds one block of entries for each chosen slot, then appends the orders, the organization
     * and the patient, and sends them together with the id of the appointment to replace.
     */
    fun changeReservation(
        pat: Patient,
        emailContactInfo: String,
        phoneContactInfo: String
    ) {
        val bundle = FHIRBundle()
        // The copy is given the fixed id Patient0 so that each slot's "Patient/Patient0" reference
        // resolves. Adding contacts to the copy leaves the caller's patient untouched.
        val patient = pat.copy()
        patient.id = "Patient0"

        // Copies the orders without the selected and branche values. Ids assigned to these copies
        // below persist across all slot iterations.
        val orderInfosList =
            selectedOrdersData.value?.map { orderInfos ->
                OrderInfos(
                    orderInfos.impegnativa?.copyKeepingContainedIds(),
                    orderInfos.aziendeRef?.map { aziendaReferente -> aziendaReferente.copy() },
                    orderInfos.medicoPrescrittore?.copy(),
                )
            }

        selectedAvailabilitiesData.value?.map {
            AvailabilitiesInfos(
                // HAPI's copy() drops the id, which the server needs to know the chosen slot
                it.disponibilita?.copy()?.apply { idElement = it.disponibilita?.idElement },
                it.azienda?.copy(),
                it.struttura?.copy(),
                it.unitaErogante?.copy(),
                it.listaPrestazioni?.map { prestazione -> prestazione.copy() },
                it.links?.map { link -> link.copy() },
                it.medico?.copy()
            )
        }?.forEachIndexed { i, encounter ->
            encounter.disponibilita?.addExtension()?.apply {
                url =
                    "http://progetto-sole.it/fhir/avvenuta_lettura_avvertenze"
                setValue(
                    Coding().apply {
                        system =
                            "http://salute.regione.emilia-romagna.it/cup_app/avvenuta_lettura_avvertenze"
                        code = "1"
                    })
            }
            encounter.disponibilita?.patient?.reference = "Patient/Patient0"
            encounter.listaPrestazioni?.forEach {
                bundle.addEntry(it)
            }
            // Example: for the first slot i is 0, so the ReferralRequest gets id "1" and is
            // referenced as "#1". inc() returns i + 1 and leaves i unchanged.
            val referralRequest = ReferralRequest().apply {
                id = "${i.inc()}"
            }
            // Orders without an id take their list index, so a second order gets "1" and becomes
            // "Order/1". A "#" is stripped, so "#abc" becomes "Order/abc".
            orderInfosList?.forEachIndexed { index, orderInfos ->
                if (orderInfos.impegnativa?.hasId() != true) {
                    orderInfos.impegnativa?.id = "$index"
                }
                referralRequest.addSupportingInformation()
                    .reference = "Order/${orderInfos.impegnativa?.id.toString().replace("#", "")}"
            }

            encounter.disponibilita?.contained?.add(referralRequest)
            encounter.disponibilita?.incomingReferral?.add(Reference("#${i.inc()}"))

            // When the reservation has a medico, it becomes a participant of the first Appointment
            // contained in the slot, referenced by the medico's id.
            selectedAvailabilityInfos?.medico?.also {
                encounter.disponibilita?.contained?.filterIsInstance<Appointment>()?.firstOrNull()
                    ?.apply {
                        addParticipant()?.apply {
                            actor.reference = it.id
                        }
                    }
            }

            // Empty resources stand in for missing slot parts, so every slot contributes the same
            // number of entries.
            bundle.addEntry(encounter.disponibilita ?: Encounter())

            bundle.addEntry(encounter.azienda ?: Organization())
            bundle.addEntry(encounter.struttura ?: Location())
            bundle.addEntry(encounter.unitaErogante ?: Location())

            selectedAvailabilityInfos?.medico?.also {
                bundle.addEntry(it)
            }

            // Each slot carries its own Parameters with the channel and the code of the
            // reservation request being changed.
            val parameters = Parameters()

            parameters.addParameter().apply {
                name = "tipo_prenotazione"
                setValue(
                    Coding().apply {
                        system = "http://sanita.regione.emilia-romagna.it/canale_prenotazione"
                        code = if (channelType == "ALTRO") "ALTRO" else "ONLINE"
                    })
            }

            parameters.addParameter().apply {
                name = "cod_richiesta_prenotazione"
                setValue(
                    Coding().apply {
                        system =
                            "http://sanita.regione.emilia-romagna.it/codice_richiesta_prenotazione"
                        code = selectedAvailabilityInfos?.getIdReservation()
                    })
            }


            bundle.addEntry(parameters)
        }

        // Orders are added once, after all slot blocks, not once per slot.
        orderInfosList?.forEach { orderInfos ->
            orderInfos.impegnativa?.also {
                bundle.addEntry(it)
            }
        }

        // Phone and email go into a single contact on the patient copy, even when they are empty
        // strings.
        patient.addContact().apply {
            addTelecom().apply {
                setSystem(ContactPoint.ContactPointSystem.PHONE)
                value = phoneContactInfo
            }
            addTelecom().apply {
                setSystem(ContactPoint.ContactPointSystem.EMAIL)
                value = emailContactInfo
            }
        }

        bundle.addEntry(selectedOrganizationData.value ?: Organization())
        bundle.addEntry(patient)

        // The appointment id travels separately from the bundle, and an empty string is sent when
        // no reservation is selected.
        reservationRepository.changeReservations(
            getApplication<Application>().getAccountData(
                "authorization"
            ) ?: "",
            bundle, selectedAvailabilityInfos?.getIdAppointment() ?: ""
        )
    }


}
