/*
 * Holds the state of a multi-step booking flow and turns it into FHIR bundles for the
 * repositories. Screens store their choices in LiveData holders: use case, orders, organization,
 * dates, availabilities, services and practitioner. They then call getOrganizations,
 * searchAvailabilities and makeReservation, and each of these reads the current selections and use
 * case, builds a FHIRBundle and hands it to a repository together with the account's authorization
 * value. Responses arrive in LiveData owned by the repositories and are exposed here mapped into
 * Event wrappers. The use case should be set before orders are selected or bundles are built,
 * because both branch on it.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.interfaces.CallManager
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.model.fhir.OrderInfos
import calvidex.it.ersalute.model.fhir.PractitionerInfos
import calvidex.it.ersalute.model.fhir.ServiceInfos
import calvidex.it.ersalute.repository.OrganizationsRepository
import calvidex.it.ersalute.repository.ReservationsRepository
import calvidex.it.ersalute.repository.UsersRepository
import calvidex.it.ersalute.utils.copyKeepingContainedIds
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.formatToDateType
import calvidex.it.ersalute.utils.mapAvailability
import calvidex.it.ersalute.utils.mapOrders
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import java.util.Date
import javax.inject.Inject
import org.hl7.fhir.instance.model.Appointment
import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.CodeType
import org.hl7.fhir.instance.model.CodeableConcept
import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.ContactPoint
import org.hl7.fhir.instance.model.DateType
import org.hl7.fhir.instance.model.DiagnosticOrder
import org.hl7.fhir.instance.model.Encounter
import org.hl7.fhir.instance.model.Enumeration
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.OperationOutcome
import org.hl7.fhir.instance.model.Order
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Parameters
import org.hl7.fhir.instance.model.Patient
import org.hl7.fhir.instance.model.Practitioner
import org.hl7.fhir.instance.model.Reference
import org.hl7.fhir.instance.model.ReferralRequest
import org.hl7.fhir.instance.model.Resource
import org.hl7.fhir.instance.model.ResourceType
import org.hl7.fhir.instance.model.StringType
import org.hl7.fhir.instance.model.UriType

/**
 * The unchecked suppression covers the cast of the mapAvailability result. As a CallManager, the
 * class lets callers cancel repository calls through clear.
 */
@Suppress("UNCHECKED_CAST", "MemberVisibilityCanBePrivate")
class NewReservationViewModel
    @Inject constructor
(
    private val reservationRepository: ReservationsRepository,
    private val organizationsRepository: OrganizationsRepository,
    private val usersRepository: UsersRepository,
    applicationContext: Application): AndroidViewModel(applicationContext), CallManager {

    // Cancels outstanding calls on all three repositories without ending the view model, unlike
    // onCleared.
    override fun clear() {
        reservationRepository.clearCalls()
        organizationsRepository.clearCalls()
        usersRepository.clearCalls()
    }

    // Runs when the owner is finished for good; repositories drop their calls before the base
    // cleanup runs.
    override fun onCleared() {
        reservationRepository.clearCalls()
        organizationsRepository.clearCalls()
        usersRepository.clearCalls()
        super.onCleared()
    }

    // Picks the branch taken by setSelectedOrders, getDocument, getOrganizations,
    // searchAvailabilities and makeReservation; ORDERSSN is the default.
    enum class UseCase {ORDERSSN, LA, SP, SPORT, SPORT2, LP_PRACTITIONER, LP_SERVICE}

    // A plain field, not LiveData: changing it notifies nobody and affects only calls made
    // afterwards.
    private var useCase = UseCase.ORDERSSN
    fun setUseCase(uc: UseCase) { useCase = uc }
    fun getUseCase(): UseCase = useCase


    // Accordions
    private var accordionStateSSN: MutableLiveData<Boolean> = MutableLiveData(false)
    // Both accordions start collapsed as false.
    private var accordionStateLP: MutableLiveData<Boolean> = MutableLiveData(false)
    fun getAccordionSSN(): LiveData<Boolean> = accordionStateSSN
    // A null value counts as true, so toggling it would post false; with the false start value the
    // first toggle posts true. postValue delivers later on the main thread, so a read right after
    // still sees the old state.
    fun toggleSSN() = accordionStateSSN.postValue(!(accordionStateSSN.value ?: true))
    fun getAccordionLP(): LiveData<Boolean> = accordionStateLP
    fun toggleLP() = accordionStateLP.postValue(!(accordionStateLP.value ?: true))

    // Selected orders List<OrderInfos>
    private val selectedOrders = MutableLiveData<List<OrderInfos>>()
    fun getSelectedOrders(): LiveData<List<OrderInfos>> = selectedOrders
    // Returns an empty list rather than null before any selection.
    fun peekSelectedOrders() = selectedOrders.value ?: emptyList()
    // Stamps each order's impegnativa with a modulistica code and a regime code chosen by the
    // current use case, then publishes the list. For example, SP adds 2 and 03, the same regime 03
    // that getOrganizations sends for SP; LP_PRACTITIONER and LP_SERVICE fall into the else pair 2
    // and 02. It uses setValue, so it must run on the main thread.
    fun setSelectedOrders(orders: List<OrderInfos>) {
        orders.forEach {
            when (useCase) {
                UseCase.ORDERSSN -> setModulisticaAndRegime(it, "1", "01")
                UseCase.LA -> setModulisticaAndRegime(it, "5", "01")
                UseCase.SP -> setModulisticaAndRegime(it, "2", "03")
                UseCase.SPORT, UseCase.SPORT2 -> setModulisticaAndRegime(it, "11", "01")
                else -> setModulisticaAndRegime(it, "2", "02")
            }
        }
        selectedOrders.value = orders }

    // Modulistica prescrittiva e regime di erogazione
    private fun setModulisticaAndRegime(orderInfos: OrderInfos, modulistica: String, regime: String) {
        // Appends two extensions, one per coding system. An order whose impegnativa is null gets
        // nothing added.
        orderInfos.impegnativa?.addExtension()?.apply {
            urlElement = UriType("http://progetto-sole.it/fhir/modulistica_prescrittiva")
            setValue(org.hl7.fhir.instance.model.Coding().apply {
                systemElement = UriType("http://salute.regione.emilia-romagna.it/modulistica_prescrittiva")
                codeElement = CodeType(modulistica)
            })
        }
        orderInfos.impegnativa?.addExtension()?.apply {
            urlElement = UriType("http://progetto-sole.it/fhir/regime_erogazione")
            setValue(org.hl7.fhir.instance.model.Coding().apply {
                systemElement = UriType("http://salute.regione.emilia-romagna.it/regime_erogazione")
                codeElement = CodeType(regime)
            })
        }
    }

    // Selected organization
    private val selectedOrganization = MutableLiveData<Organization>()
    fun getSelectedOrganization(): LiveData<Organization> = selectedOrganization
    fun peekSelectedOrganization(): Organization? = selectedOrganization.value
    // Accepts null, which clears the selection; getPractioners then sends an empty organization
    // identifier.
    fun setSelectedOrganization(organization: Organization?) { selectedOrganization.value = organization }

    // Reservation dates (from date, optional primary reservation date)
    private var selectedDate = MutableLiveData<Date>()
    private var selectedOptionalDate = MutableLiveData<Date>()
    fun getSelectedDate(): LiveData<Date> = selectedDate
    fun getSelectedOptionalDate(): LiveData<Date> = selectedOptionalDate
    // Routes the date to one of two holders. searchAvailabilities sends the first as data_da and
    // the optional one as data_prenotazione_primaria.
    fun setSelectedDate(date: Date, isOptional: Boolean = false) { if(isOptional) selectedOptionalDate.value = date else selectedDate.value = date }
    // Swaps in fresh empty holders instead of setting null, so searchAvailabilities omits both
    // date parameters; from then on the getters return the new holders.
    fun resetSelectedDates() {
        selectedDate = MutableLiveData()
        selectedOptionalDate = MutableLiveData()
    }
    fun resetSelectedOptionalDate() { selectedOptionalDate = MutableLiveData() }


    // Selected availability Encounter (Disponibilita) List<AvailabilitiesInfos>
    private val selectedAvailabilities = MutableLiveData<List<AvailabilitiesInfos>>()
    fun getSelectedEncounters(): LiveData<List<AvailabilitiesInfos>> = selectedAvailabilities
    // makeReservation builds its Encounter entries from this list.
    fun setSelectedEncounters(availabilitiesInfos: List<AvailabilitiesInfos>) { selectedAvailabilities.value = availabilitiesInfos }

    // Selected Prestazioni Basic List<Basic>
    private val selectedService = MutableLiveData<List<Basic>>()
    fun getSelectedService(): LiveData<List<Basic>> = selectedService
    fun peekSelectedService(): List<Basic> = selectedService.value ?: emptyList()
    // getOrganizations uses only the first entry's code for LA, SP and SPORT; the LP branches use
    // every entry.
    fun setSelectedService(service: List<Basic>?) { selectedService.value = service }

    // Selected Temp Prestazioni Search Query Basic List<Basic>
    private val selectedTempService = MutableLiveData<List<Basic>>()
    fun peekSelectedTempService(): List<Basic> = selectedTempService.value ?: emptyList()
    fun setSelectedTempService(service: List<Basic>?) { selectedTempService.value = service }

    // Selected Practitioner
    private val selectedPractitioner = MutableLiveData<org.hl7.fhir.instance.model.Practitioner>()
    fun getSelectedPractitioner(): LiveData<org.hl7.fhir.instance.model.Practitioner> = selectedPractitioner
    fun peekSelectedPractitioner(): org.hl7.fhir.instance.model.Practitioner? = selectedPractitioner.value
    // makeReservation overwrites this practitioner's id in place.
    fun setSelectedPractitioner(pract: org.hl7.fhir.instance.model.Practitioner?) { selectedPractitioner.value = pract }


    // Reservation result
    private val reservationResult: MutableLiveData<FHIRBundle> = reservationRepository.searchReservationsResponse
    private val reservationState: LiveData<Event<FHIRBundle>> = Transformations.map(reservationResult) { responses ->
            Event(responses)
        }
    // MakeReservation result
    private val makeReservationResult: MutableLiveData<FHIRBundle> = reservationRepository.makeReservationResponse
    private val makeReservationState: LiveData<Event<FHIRBundle>> = Transformations.map(makeReservationResult) { responses ->
            Event(responses)
        }
    // Document result
    private val documentResult: MutableLiveData<FHIRBundle> = reservationRepository.getReservationDocumentResponse
    private val documentState: LiveData<Event<FHIRBundle>> = Transformations.map(documentResult) { responses ->
            Event(responses)
        }
    // User result
    private val userResult: MutableLiveData<FHIRBundle> = usersRepository.userResponse
    // Expects the first entry to be a Patient: an empty bundle throws IndexOutOfBoundsException
    // and any other resource type throws ClassCastException inside the map.
    private val userState: LiveData<Event<Patient>> = Transformations.map(userResult) { responses ->
            Event(responses.getEntries()[0].resource as Patient)
        }
    // User check result
    private val userCheckResult: MutableLiveData<FHIRBundle> = usersRepository.userCheckResponse
    // Same precondition as userState: the first entry must be a Patient.
    private val userCheckState: LiveData<Event<Patient>> = Transformations.map(userCheckResult) { responses ->
            Event(responses.getEntries()[0].resource as Patient)
        }
    // Orders result
    private val ordersResult: MutableLiveData<FHIRBundle> = usersRepository.ordersResponse
    private val ordersState: LiveData<Event<List<OrderInfos>>> = Transformations.map(ordersResult) { responses ->
            val orders: MutableList<Resource> = mutableListOf()
            // Null resources are replaced by an empty OperationOutcome, so every bundle entry
            // yields one item for mapOrders and the list has the bundle's length.
            responses.getEntries().forEach { orders.add(it.resource ?: OperationOutcome()) }
            mapOrders(orders)
        }
    // Practioners result List<PractitionerInfos>
    private val practitionerResult: MutableLiveData<FHIRBundle> = organizationsRepository.practitionerResponse
    // Every entry must hold a Practitioner, or the cast throws. Only the specialties of the first
    // practitioner role become ServiceInfos: roles A with two specialties and B with one give two
    // services.
    private val practitionerState: LiveData<Event<List<PractitionerInfos>>> = Transformations.map(practitionerResult) { responses ->
            val vetInfos = mutableListOf<PractitionerInfos>()
            responses.getEntries().forEach {
                val infos = PractitionerInfos()
                val services = mutableListOf<ServiceInfos>()
                val pract = it.resource as org.hl7.fhir.instance.model.Practitioner
                infos.medico = pract
                val prest = pract.practitionerRole
                prest?.firstOrNull()?.specialty?.forEach { spec ->
                    services.add(ServiceInfos(spec))
                }
                infos.listaPrestazioni = services
                vetInfos.add(infos)
            }
            Event(vetInfos.toList())
        }
    // Services Result Basic
    private val servicesResult: MutableLiveData<FHIRBundle> = reservationRepository.servicesResponse
    private val servicesState: LiveData<Event<FHIRBundle>> = Transformations.map(servicesResult) { responses ->
            Event(responses)
        }
    // Availabilities Result Encounter
    private val availabilitiesResult: MutableLiveData<FHIRBundle> = reservationRepository.searchAvailabilitiesResponse
    // The unchecked cast of mapAvailability's result is covered by the class-level suppression.
    private val availabilitiesState: LiveData<Event<List<AvailabilitiesInfos>>> = Transformations.map(availabilitiesResult) { responses ->
            mapAvailability(responses) as Event<List<AvailabilitiesInfos>>
        }
    // Organizations Result (logged user)
    private val organizationsResult: MutableLiveData<FHIRBundle> = organizationsRepository.organizationsLoggedResponse
    // Keeps only entries whose resource is an Organization and drops any other resource the search
    // returns.
    private val organizationsState: LiveData<Event<List<FHIRBundle.FHIREntry>>> = Transformations.map(organizationsResult) { responses ->
            Event(responses.getEntries()
                .filter { it.resource is Organization })
        }

    // States
    fun getReservationState(): LiveData<Event<FHIRBundle>> = reservationState
    fun getMakeReservationState(): LiveData<Event<FHIRBundle>> = makeReservationState
    fun getDocumentState(): LiveData<Event<FHIRBundle>> = documentState
    fun getUserState(): LiveData<Event<Patient>> = userState
    fun getUserCheckState(): LiveData<Event<Patient>> = userCheckState
    fun getOrdersState(): LiveData<Event<List<OrderInfos>>> = ordersState
    fun getPractitionerState(): LiveData<Event<List<PractitionerInfos>>> = practitionerState

    // Services
    fun getServicesState(): LiveData<Event<FHIRBundle>> = servicesState
    // Availabilities
    fun getAvailabilitiesState(): LiveData<Event<List<AvailabilitiesInfos>>> = availabilitiesState
    // Reads the raw latest availabilities bundle rather than the mapped event, so it works without
    // an observer. Returns the Location entries that have no address, and an empty list before any
    // response.
    fun getLocationsForFilter(): List<Location> {
        val vectLoc = mutableListOf<Location>()
        availabilitiesResult.value?.getEntries()?.forEach {
            if (it.resource is Location &&
                !(it.resource as Location).hasAddress()) vectLoc.add((it.resource as Location))
        }
        return vectLoc
    }
    // Organizations (logged user)
    fun getOrganizationsState(): LiveData<Event<List<FHIRBundle.FHIREntry>>> = organizationsState
    // Reads the mapped state, whose value stays null until organizationsState has been observed;
    // with no observer the result is empty. The type check repeats the filter applied in the map.
    fun peekOrganizationsState(): List<Organization> {
        val orgs = mutableListOf<Organization>()
        organizationsState.value?.value?.forEach {
            if(it.resource?.resourceType == ResourceType.Organization) orgs.add(it.resource as Organization)
        }
        return orgs
    }


    // User logged
    fun getUser(check: Boolean = false) {
        // Missing account values are sent as empty strings and left to the repository.
        usersRepository.getUser(
            getApplication<Application>().getAccountData("authorization") ?: "",
            getApplication<Application>().getAccountData("fiscalcode") ?: "", checkUser = check)
    }

    // Get document
    fun getDocument(fiscalCode: String, codicePrenotazione: String, richiesta: String? = null) {
        // Only ORDERSSN sends order identifiers: the first identifier value of each selected
        // impegnativa, skipping orders without one. Other use cases pass null. The literal ALTRO
        // and 0 are forwarded as they are.
        val idImpestazioni = if (useCase == UseCase.ORDERSSN){
            mutableListOf<String>().apply {
                selectedOrders.value?.forEach { it.impegnativa?.identifier?.firstOrNull()?.value?.let { id -> this.add(id) } }
            }
        } else null
        reservationRepository.getReservationDocument(
            getApplication<Application>().getAccountData("authorization") ?: "", codicePrenotazione, richiesta, fiscalCode,
            idImpestazioni, "ALTRO", 0)
    }

    // Get orders
    fun getOrders(fiscalCode: String) {
        usersRepository.getOrders(getApplication<Application>().getAccountData("authorization") ?: "", fiscalCode)
    }

    // Get Practioners
    fun getPractioners(cognome: String, nome: String? = null){
        // Scopes the search to the selected organization's first identifier value, or an empty
        // string when none is selected.
        organizationsRepository.getPractitioners(
            getApplication<Application>().getAccountData("authorization") ?: "",
            selectedOrganization.value?.identifier?.firstOrNull()?.value ?: "",
            cognome, nome)
    }

    // Get Services
    fun getServices(regime: String, descr: String? = null, serviceCode: String? = null, typePrescription: String? = null, organizationCode: String? = null) {
        // Unlike the other requests, this one sends no authorization value.
        reservationRepository.getServices(regime, descr, serviceCode, typePrescription, organizationCode)
    }

    // Get Organizations
    fun getOrganizations(patient: Patient) {
        // Starts the bundle with the patient and adds use-case content. Every branch except
        // ORDERSSN and LP_PRACTITIONER builds a fresh Order and stores it through
        // setSelectedOrders, which replaces the selection and stamps the use case's extensions.
        // Later searchAvailabilities and makeReservation calls therefore send that Order.
        val params = FHIRBundle()
        params.addEntry(patient)

        when (useCase) {
            // Reuses the orders already selected, each followed by its referenced organizations,
            // then adds regime 01 and a Basic carrying flag code 1.
            UseCase.ORDERSSN -> {
                selectedOrders.value?.forEach {
                    // A missing impegnativa becomes an empty Order entry.
                    params.addEntry(it.impegnativa ?: Order()) //Add Order
                    it.aziendeRef?.forEach { org ->
                        params.addEntry(org)    // Add Org
                    }
                }
                // Regime di erogazione
                val reg = Parameters()
                reg.addParameter().apply {
                    name = "regime_erogazione"
                    value = StringType("01")
                }
                params.addEntry(reg)

                val flagFuzionalita = Basic().apply {
                    code = org.hl7.fhir.instance.model.CodeableConcept().apply {
                        addCoding().apply {
                            systemElement = UriType("http://salute.regione.emilia-romagna.it/cup_app/flag_online")
                            codeElement = CodeType("1")
                        }
                    }
                }
                params.addEntry(flagFuzionalita)    // Add Basic
            }
            // Wraps the first selected service's code in a DiagnosticOrder contained in a new
            // Order. The detail reference #diagnosticOrder points at the contained id, so the two
            // strings must stay equal.
            UseCase.LA -> {
                val diagnosticOrder = DiagnosticOrder()
                val ret = "diagnosticOrder"
                diagnosticOrder.id = ret

                diagnosticOrder.addItem().apply { code = selectedService.value?.firstOrNull()?.code }
                val o = Order()
                o.addContained(diagnosticOrder)
                val det = o.addDetail()
                det.reference = "#$ret"
                setSelectedOrders(listOf(OrderInfos(o)))
                params.addEntry(o)

                // Regime di erogazione
                val reg = Parameters()
                reg.addParameter().apply {
                    name = "regime_erogazione"
                    value = StringType("01")
                }
                params.addEntry(reg)
            }
            // Same shape as LA; only the regime differs, 03 instead of 01.
            UseCase.SP -> {
                val diagnosticOrder = DiagnosticOrder()
                val ret = "diagnosticOrder"
                diagnosticOrder.id = ret

                diagnosticOrder.addItem().apply { code = selectedService.value?.firstOrNull()?.code }
                val o = Order()
                o.addContained(diagnosticOrder)
                val det = o.addDetail()
                det.reference = "#$ret"
                setSelectedOrders(listOf(OrderInfos(o)))
                params.addEntry(o)

                // Regime di erogazione
                val reg = Parameters()
                reg.addParameter().apply {
                    name = "regime_erogazione"
                    value = StringType("03")
                }
                params.addEntry(reg)
            }
            // Same shape as LA, with regime 01.
            UseCase.SPORT, UseCase.SPORT2 -> {
                val diagnosticOrder = DiagnosticOrder()
                val ret = "diagnosticOrder"
                diagnosticOrder.id = ret

                diagnosticOrder.addItem().apply { code = selectedService.value?.firstOrNull()?.code }
                val o = Order()
                o.addContained(diagnosticOrder)
                val det = o.addDetail()
                det.reference = "#$ret"
                setSelectedOrders(listOf(OrderInfos(o)))
                params.addEntry(o)

                // Regime di erogazione
                val reg = Parameters()
                reg.addParameter().apply {
                    name = "regime_erogazione"
                    value = StringType("01")
                }
                params.addEntry(reg)
            }
            // Sends no Order: only regime 02 and a Basic carrying flag codes 1 and 8.
            UseCase.LP_PRACTITIONER -> {
                // Regime di erogazione
                val reg = Parameters()
                reg.addParameter().apply {
                    name = "regime_erogazione"
                    value = StringType("02")
                }
                params.addEntry(reg)

                val flagFizionalita = Basic().apply {
                    code = CodeableConcept().apply {
                        addCoding().apply {
                            systemElement = UriType("http://salute.regione.emilia-romagna.it/cup_app/flag_online")
                            codeElement = CodeType("1")
                        }
                        addCoding().apply {
                            systemElement = UriType("http://salute.regione.emilia-romagna.it/cup_app/flag_funzionalita")
                            codeElement = CodeType("8")
                        }
                    }
                }
                params.addEntry(flagFizionalita)
            }
            // All selected services go into one DiagnosticOrder with id 0, one item per service.
            // The detail reference #0 must match that id.
            UseCase.LP_SERVICE -> {
                // Impegnativa
                val o = Order()

                val d = DiagnosticOrder()

                this.selectedService.value?.forEach {
                    d.id = 0.toString()
                    d.addItem().apply { code = it.code }
                }

                o.contained?.filter { it.resourceType == ResourceType.DiagnosticOrder }?.forEach {
                    o.contained?.firstOrNull { res -> (res.id == it.id) }?.let { it1 -> o.contained?.remove(it1) }
                }

                o.addContained(d)
                val det = o.addDetail()
                det.reference = "#0"

                setSelectedOrders(listOf(OrderInfos(o)))
                params.addEntry(o)

                // Regime di erogazione
                val reg = Parameters()
                reg.addParameter().apply {
                    name = "regime_erogazione"
                    value = StringType("02")
                }
                params.addEntry(reg)

                // Flag funzionalità
                val flagFuzionalita = Basic().apply {
                    code = org.hl7.fhir.instance.model.CodeableConcept().apply {
                        addCoding().apply {
                            systemElement = UriType("http://salute.regione.emilia-romagna.it/cup_app/flag_online")
                            codeElement = CodeType("1")
                        }
                        // Code 11 is added only for more than one service: two services give
                        // codings 1 and 11, one service gives only 1. A null list counts as 0.
                        if(this@NewReservationViewModel.selectedService.value?.size?:0 > 1) {
                            addCoding().apply {
                                systemElement = UriType("http://salute.regione.emilia-romagna.it/cup_app/flag_funzionalita")
                                codeElement = CodeType("11")
                            }
                        }
                    }
                }
                params.addEntry(flagFuzionalita)    // Add Basic
            }
        }

        organizationsRepository.searchOrganizations(getApplication<Application>().getAccountData("authorization") ?: "", params)
    }

    // Search availability
    fun searchAvailabilities(patient: Patient, loc: Location? = null) {

        // The bundle holds, in order: the patient, the selected organization (an empty
        // Organization if none), the use-case content, one Parameters resource, and an optional
        // Location.
        val params = FHIRBundle()
        params.addEntry(patient)
        params.addEntry(selectedOrganization.value ?: Organization())

        when (useCase) {
            // For each order it adds the impegnativa, the prescribing practitioner and the
            // referenced organizations, with empty resources for a missing order or practitioner.
            UseCase.ORDERSSN -> {
                selectedOrders.value?.forEach {
                    params.addEntry(it.impegnativa ?: Order()) //Add Order
                    params.addEntry(it.medicoPrescrittore ?: Practitioner()) //Add Practioner
                    it.aziendeRef?.forEach { org -> params.addEntry(org) }    // Add Org
                }
            }
            // Builds one Order with a contained DiagnosticOrder per selected service, with ids
            // counting up from 0 and details pointing at #0, #1 and so on; three services give ids
            // 0, 1 and 2. The Order replaces the selection through setSelectedOrders, which also
            // stamps the 2 and 02 extensions.
            UseCase.LP_PRACTITIONER -> {
                var cont = 0
                // Create new Order (from selected prestazioni)
                val o = Order()
                this.selectedService.value?.forEach {
                    val d = DiagnosticOrder()
                    d.id = cont.toString()
                    d.addItem().apply { code = it.code }
                    o.addContained(d)
                    val det = o.addDetail()
                    det.reference = "#$cont"
                    cont++
                }
                val ordine = OrderInfos(o)
                setSelectedOrders(listOf(ordine))
                params.addEntry(ordine.impegnativa ?: Order())    // Add Order
                this.selectedPractitioner.value?.run {
                    params.addEntry(this)
                }
            }
            else -> {
                // Sends the orders currently selected; for LA, SP, SPORT and LP_SERVICE this is
                // the Order built by getOrganizations if that ran first.
                selectedOrders.value?.forEach { params.addEntry(it.impegnativa ?: Order()) }
            }
        }

        // Flag tipo prenotazione
        val parameters = Parameters()
        // tipo_prenotazione is always sent as the coding ONLINE. The two date parameters are sent
        // only when their holders have values, formatted through formatToDateType.
        val tipoPrenotazione = parameters.addParameter()
        tipoPrenotazione.name = "tipo_prenotazione"
        val tipoPrenotazioneCode = org.hl7.fhir.instance.model.Coding()
        tipoPrenotazioneCode.apply {
            systemElement = UriType("http://sanita.regione.emilia-romagna.it/canale_prenotazione")
            codeElement = CodeType("ONLINE")
        }
        tipoPrenotazione.value = tipoPrenotazioneCode
        // From date
        selectedDate.value?.let { parameters.addParameter().apply {
            name = "data_da"
            value = DateType(it.formatToDateType()) } }
        // Optional date
        selectedOptionalDate.value?.let { parameters.addParameter().apply {
            name = "data_prenotazione_primaria"
            value = DateType(it.formatToDateType()) } }
        // Add parameter
        params.addEntry(parameters)

        // Location contained in the selected practitioner
        (selectedPractitioner.value?.contained?.firstOrNull{it is Location} as? Location)?.copy()?.apply { id = null }?.let { params.addEntry(it) }

        // The first Location contained in the selected practitioner is copied with its id cleared
        // and sent as a standalone entry.
        reservationRepository.searchAvailabilities(getApplication<Application>().getAccountData("authorization") ?: "", params)
    }

    // Make reservation
    fun makeReservation(pat: Patient, email: String, phone: String) {

        // Sends patient, orders, chosen availabilities and contact details in one bundle.
        // Extensions, ReferralRequests and contacts are written to copies of the patient, orders
        // and availabilities. The selected practitioner is the exception: its id is set on the
        // held object itself.
        val params = FHIRBundle()
        val patient = pat.copy()

        val tempSelOrders = selectedOrders.value?.map { s -> s.copy(
            // The contained resources keep their ids, or the contact written below would never be sent
            s.impegnativa?.copyKeepingContainedIds(),
            s.aziendeRef?.map { org -> org.copy() },
            s.medicoPrescrittore?.copy(),
            s.selected,
            s.branche?.map { b -> b.copy() }) } ?: mutableListOf()
        val tempSelAvailabilities = selectedAvailabilities.value?.map { a -> a.copy(
            // HAPI's copy() drops the id, which the server needs to know the chosen slot
            a.disponibilita?.copy()?.apply { idElement = a.disponibilita?.idElement },
            a.azienda?.copy(),
            a.struttura?.copy(),
            a.unitaErogante?.copy(),
            a.listaPrestazioni?.map { p -> p.copy() },
            a.links?.map { l -> l.copy() },
            a.medico?.copy(),
            a.selected
        ) }
        // cont numbers the ReferralRequests from 1, one per availability. cont2 numbers orders
        // that lack an id from 0 and keeps counting across availabilities.
        var cont = 1
        var cont2 = 0
        // For each availability the bundle gets its services, then the Encounter, the
        // organization, the structure Location and the delivering-unit Location. An empty resource
        // takes the place of each missing one.
        tempSelAvailabilities?.forEach {
            // Add Conferma avvertenze
            it.disponibilita?.addExtension()?.apply {
                urlElement = UriType("http://progetto-sole.it/fhir/avvenuta_lettura_avvertenze")
                setValue(org.hl7.fhir.instance.model.Coding().apply {
                    systemElement = UriType("http://salute.regione.emilia-romagna.it/cup_app/avvenuta_lettura_avvertenze")
                    codeElement = CodeType("1")
                })
            }
            // Add Basic (prestazioni)
            it.listaPrestazioni?.forEach { b ->
                params.addEntry(b)
            }

            // Add ReferralRequest --> Contained of Encounter
            val r = ReferralRequest().apply {
                // Each ReferralRequest links every order as Order/<id>, with any # stripped.
                // Example: one availability and two orders without ids give request id 1
                // referencing Order/0 and Order/1. A second availability gets id 2 and reuses
                // those order ids, because the orders now have them.
                this.id = cont.toString()
                tempSelOrders.forEach {
                    if(it.impegnativa == null || !it.impegnativa!!.hasId()){
                        it.impegnativa?.id = cont2.toString()
                    }
                    addSupportingInformation().setReferenceElement(StringType("Order/${it.impegnativa?.id?.replace("#","")}"))
                    cont2++
                }
            }
            // The ReferralRequest lives inside the Encounter and is referenced as #<cont>, so the
            // contained id and the reference must match; cont is raised only afterwards.
            it.disponibilita?.contained?.add(r)
            // Add Reference ReferralRequest in ReferralRequest list
            it.disponibilita?.incomingReferral?.add( Reference("#${cont}") )
            cont++
            selectedPractitioner.value?.run {
                // Set ID
                this.id = this.hashCode().toString()
                // Set ID in Reference --> Encounter.appointment.participant.actor.reference
                val app = it.disponibilita?.contained?.firstOrNull{it is Appointment} as? Appointment
                // The selected practitioner gets its hashCode as id, and the Encounter's contained
                // Appointment gets a participant pointing at Practitioner/<that id>. The same
                // object is added after the loop, so both ids agree.
                app?.addParticipant()?.apply { actor.setReferenceElement(StringType("Practitioner/${this@run.id}")) }
            }
            // Add Encounter >> Appointment >> Location
            params.addEntry(it.disponibilita ?: Encounter())
            // Add Organization
            params.addEntry(it.azienda ?: Organization())
            // Add Location
            params.addEntry(it.struttura ?: Location())
            // Add Unita erogante
            params.addEntry(it.unitaErogante ?: Location())
        }

        // Add Practitioner
        selectedPractitioner.value?.run { params.addEntry(this) }

        // Consegna impegnativa prenotazione
        when (useCase) {
            // Contacts go into the Patient contained in each order: existing contacts are removed
            // first, then one contact with phone and email is added. An order with no contained
            // Patient gets no contact.
            UseCase.ORDERSSN -> {
                tempSelOrders.forEach {
                    // Add Contact (tel e mail paziente prenotazione) in Patient contained Order
                    val contactPatient = it.impegnativa?.contained?.firstOrNull { res -> res.resourceType == ResourceType.Patient } as? Patient
                    contactPatient?.contact?.removeAll{true}
                    contactPatient?.addContact()?.apply {
                        // Set phone
                        addTelecom().apply {
                            systemElement = Enumeration(ContactPoint.ContactPointSystemEnumFactory(), ContactPoint.ContactPointSystem.PHONE)
                            value = phone
                        }
                        // Set mail
                        addTelecom().apply {
                            systemElement = Enumeration(ContactPoint.ContactPointSystemEnumFactory(), ContactPoint.ContactPointSystem.EMAIL)
                            value = email
                        }
                    }
                    // End Add Contact in Patient contained Order

                    // Add Order
                    it.impegnativa?.let { o -> params.addEntry(o) }
                    // Add Practitioner Prescrittore
                    it.medicoPrescrittore?.let { p -> params.addEntry(p) }
                    // Add Aziende
                    it.aziendeRef?.forEach { org -> params.addEntry(org) }
                }
            }
            else -> {
                // Other use cases add the orders and put one phone and email contact on the copied
                // patient, keeping any contacts it already had.
                tempSelOrders.forEach { params.addEntry(it.impegnativa ?: Order()) }
                patient.addContact().apply {
                    // Set phone
                    addTelecom().apply {
                        systemElement = Enumeration(ContactPoint.ContactPointSystemEnumFactory(), ContactPoint.ContactPointSystem.PHONE)
                        value = phone
                    }
                    // Set mail
                    addTelecom().apply {
                        systemElement = Enumeration(ContactPoint.ContactPointSystemEnumFactory(), ContactPoint.ContactPointSystem.EMAIL)
                        value = email
                    }
                }
            }
        }
        // Add Patient
        params.addEntry(patient)

        // The patient is the last entry added before the bundle is sent.
        reservationRepository.makeReservation(getApplication<Application>().getAccountData("authorization") ?: "", params)
    }

}
