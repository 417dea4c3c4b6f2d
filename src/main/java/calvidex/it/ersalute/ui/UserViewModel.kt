/*
 * Connects the UI to two repositories: it forwards UI requests to them and republishes their
 * LiveData results for observers. Each request method reads the stored "authorization" and
 * "fiscalcode" values through getAccountData, using an empty string when a value is missing, or
 * takes them as explicit arguments. The repository then posts its response. A Transformations.map
 * field wraps that response in Event, or maps it, for the screen to observe. Some methods rely on
 * earlier responses: completeRegister uses the beginRegister result, and the two getAuthorization
 * helpers read the latest authorization and login-header values.
 */
package calvidex.it.ersalute.ui

import calvidex.it.ersalute.interfaces.CallManager
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.LoginInfos
import calvidex.it.ersalute.model.fse.UserFSE
import calvidex.it.ersalute.model.fse.request.ModifyConsentRequest
import calvidex.it.ersalute.model.fse.request.ModifyConsentWithVisibilityRequest
import calvidex.it.ersalute.model.fse.request.ModifyNotificationsRequest
import calvidex.it.ersalute.model.fse.request.RegistrationRequest
import calvidex.it.ersalute.model.fse.response.NotificationsListResponse
import calvidex.it.ersalute.model.monitoring.Assistito
import calvidex.it.ersalute.model.monitoring.DetectionRequest
import calvidex.it.ersalute.model.monitoring.DetectionTemp
import calvidex.it.ersalute.model.monitoring.Esiti
import calvidex.it.ersalute.model.monitoring.Lavoro
import calvidex.it.ersalute.model.monitoring.MedicalHistoryDataTemp
import calvidex.it.ersalute.model.monitoring.Risultato
import calvidex.it.ersalute.model.monitoring.SerologicalTestTemp
import calvidex.it.ersalute.model.monitoring.Sintomi
import calvidex.it.ersalute.repository.UsersFSERepository
import calvidex.it.ersalute.repository.UsersRepository
import calvidex.it.ersalute.utils.createAccount
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.mapAvailability

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import javax.inject.Inject

import org.hl7.fhir.instance.model.Patient

/**
 * Both repositories and the Application come from injection. The Application is used as the
 * context for reading and writing account data.
 */
class UserViewModel @Inject constructor(private val repository: UsersRepository, private val fseRepository: UsersFSERepository, applicationContext: Application) :
    AndroidViewModel(applicationContext), CallManager {
    private val authorizationResult = fseRepository.authorizationResponse
    /**
     * Most public state fields below follow this pattern: the private field holds the repository
     * LiveData, and the public one maps each value into an Event.
     */
    val authorizationState = Transformations.map(authorizationResult) {
        Event(it)
    }
    /**
     * Keeps a reference to the raw header map so that getAuthorizationToken can read the "X-Auth"
     * entry directly.
     */
    private val loginHeaderResult = fseRepository.loginHeaderObservable
    val loginHeaderState = Transformations.map(loginHeaderResult) {
        Event(it)
    }
    /**
     * Only addUserAccount writes this flag, and only after account storage returns an
     * authorization.
     */
    private val userLoginState = MutableLiveData<Boolean>()
    var userUID: MutableLiveData<String> = MutableLiveData()
    private val reservationResult = repository.userReservationsLoggedResponse
    /**
     * Converts reservation results with mapAvailability and, unlike most neighbouring states, does
     * not wrap them in Event.
     */
    val reservationState = Transformations.map(reservationResult) {
        (mapAvailability(it))
    }
    /**
     * The repository's loading flag is exposed as it is. The showLoader arguments on the request
     * methods are passed to the repository alongside it.
     */
    val reservationsLoadingState = repository.isHomeLoading
    private val userResult = repository.userResponse
    val userState = Transformations.map(userResult) {
        // An empty bundle or a first entry that is not a Patient gives a null value.
        Event(it.getEntries().firstOrNull()?.resource as? Patient)
    }
    private val profileResult = fseRepository.profileResponse
    val profileState = Transformations.map(profileResult) {
        Event(it)
    }
    private val logoutResult = fseRepository.logoutResponse
    val logoutState = Transformations.map(logoutResult) {
        Event(it)
    }
    private val assistedUserResult = repository.assistedUsersResponse
    val assistedUserState = Transformations.map(assistedUserResult) {
        // Every bundle entry must hold a Patient, because the unchecked cast throws
        // ClassCastException for any other resource type. An empty bundle gives an empty list.
        Event(it.getEntries().map { entry -> entry.resource as Patient })
    }
    private val beginRegisterResult = fseRepository.beginRegisterResponse
    val beginRegisterState = Transformations.map(beginRegisterResult) {
        Event(it)
    }
    private val completeRegisterResult = fseRepository.completeRegisterResponse
    val completeRegisterState = Transformations.map(completeRegisterResult) {
        Event(it)
    }
    private val changeConsentResult = fseRepository.changeConsentResponse
    val changeConsentState = Transformations.map(changeConsentResult) {
        Event(it)
    }
    private val operationLogResult = fseRepository.operationLogResponse
    val operationLogState = Transformations.map(operationLogResult) {
        Event(it)
    }
    private val notificationListResult = fseRepository.notificationListResponse
    val notificationListState = Transformations.map(notificationListResult) {
        Event(it)
    }
    private val modifyNotificationsResult = fseRepository.modifyNotificationsResponse
    val modifyNotificationsState = Transformations.map(modifyNotificationsResult) {
        Event(it)
    }
    private val detectionResult = fseRepository.detectionResponse
    val detectionState = Transformations.map(detectionResult) {
        Event(it)
    }

    var expiration:String? = null
    var info = LoginInfos()

    /**
     * Implements CallManager by asking both repositories to clear their calls, so a screen can
     * drop pending work without destroying the ViewModel.
     */
    override fun clear() {
        repository.clearCalls()
        fseRepository.clearCalls()
    }

    /**
     * Clears both repositories' calls before super.onCleared(), when the ViewModel is being
     * destroyed.
     */
    override fun onCleared() {
        repository.clearCalls()
        fseRepository.clearCalls()
        super.onCleared()
    }

    /**
     * Returns null until an authorization response has been posted, or when that response has no
     * payload.
     */
    fun getAuthorizationInfos():UserFSE? {
        return authorizationResult.value?.payload
    }

    /**
     * Reads the current header map and returns null if no login headers have arrived or the
     * "X-Auth" key is absent.
     */
    fun getAuthorizationToken(): String? {
        return loginHeaderResult.value?.get("X-Auth")

    }

    /**
     * The result arrives later through authorizationState and loginHeaderState, not as a return
     * value.
     */
    fun authenticate(uid:String) {
        fseRepository.getAuthorization(uid)
    }

    /**
     * Stores the account first. It then reads the "authorization" value back, so the login flag is
     * set only when the write produced a readable token.
     */
    fun addUserAccount(fiscalCode:String, auth:String, uid: String?, expirationDate: String?) {
        createAccount(getApplication(), fiscalCode, auth, uid, expirationDate)
        if (getAccountData(getApplication(), "authorization") != null) {
            userLoginState.postValue(true)
        }
    }

    /**
     * Sends the stored token, or an empty string, together with the fixed code list "03", "02",
     * "01" in that order and the given ausl as codAzienda.
     */
    fun getReservation(fiscalCode: String, ausl:String, showLoader: Boolean = true) {
        repository.getUserReservationsAsLogged(getAccountData(getApplication(),
            "authorization") ?: "",
            fiscalCode, listOf(
                "03",
                "02",
                "01"
            ),codAzienda = ausl, showLoader = showLoader)
    }

    /**
     * Uses the token and fiscal code saved in account storage. The overload below takes them as
     * explicit arguments, for use when nothing has been stored yet.
     */
    fun getUser(showLoader: Boolean = true) {
        repository.getUser(getAccountData(getApplication(),
            "authorization") ?: "",
            getAccountData(getApplication(), "fiscalcode") ?: "",
            showLoader)
    }

    fun getUser(auth:String, cod:String, showLoader: Boolean = true) {
        repository.getUser(
            auth,
            cod,
            showLoader)
    }

    /**
     * Three overloads: stored token and stored fiscal code, stored token with a given fiscal code,
     * or both given explicitly. All three results arrive on profileState.
     */
    fun getUserProfile() {
        fseRepository.getProfile(getAccountData(getApplication(),
            "authorization") ?: "",
            getAccountData(getApplication(), "fiscalcode") ?: "")
    }

    fun getUserProfile(fiscalCode: String) {
        fseRepository.getProfile(getAccountData(getApplication(),
            "authorization") ?: "",
            fiscalCode)
    }

    fun getUserProfile(auth: String, fiscalCode: String) {
        fseRepository.getProfile(auth, fiscalCode)
    }

    /**
     * Sends the stored token, or an empty string when none is stored. The outcome is published on
     * logoutState.
     */
    fun logout() {
        fseRepository.logout(getAccountData(getApplication(),
            "authorization") ?: "")
    }

    /**
     * detailLevel defaults to 1 and is passed to the repository unchanged together with the stored
     * credentials.
     */
    fun getAssistedUsers(detailLevel: Int = 1, showLoader: Boolean = true) {
        repository.getAssistedUsers(getAccountData(getApplication(),
            "authorization") ?: "",
            getAccountData(getApplication(), "fiscalcode") ?: "",
            detailLevel, showLoader)
    }

    fun beginRegister(fiscalCode: String) {
        fseRepository.beginRegister(fiscalCode)
    }

    /**
     * Depends on beginRegister having posted a payload. Without one, the ausl code is null and the
     * fiscal code falls back to an empty string.
     */
    fun completeRegister(email: String, cell: String) {
        val request = RegistrationRequest(
            beginRegisterResult.value?.payload?.auslAssistenza?.codice,
            cell,
            email,
            beginRegisterResult.value?.payload?.codiceFiscale?:"")
        fseRepository.completeRegister(request)
    }

    /**
     * Two request types, each with a stored-token overload and an explicit-token overload. All
     * four send to the same repository call, and the results arrive on changeConsentState.
     */
    fun changeConsent(bundle: ModifyConsentRequest) {
        fseRepository.changeConsent(
            getAccountData(getApplication(), "authorization") ?: "", bundle)
    }

    fun changeConsent(bundle: ModifyConsentRequest, token: String) {
        fseRepository.changeConsent(token, bundle)
    }

    fun changeConsent(bundle: ModifyConsentWithVisibilityRequest) {
        fseRepository.changeConsent(
            getAccountData(getApplication(), "authorization") ?: "", bundle)
    }

    fun changeConsent(bundle: ModifyConsentWithVisibilityRequest, token: String) {
        fseRepository.changeConsent(token, bundle)
    }

    /**
     * Paging defaults to positions 1 through 25, and the bounds are forwarded unchanged. For
     * example, a call with from = 26 and to = 50 asks for the next 25.
     */
    fun getOperationLog(fiscalCode:String, from: Int = 1, to: Int = 25) {
        fseRepository.getOperationLog(
            getAccountData(getApplication(), "authorization") ?: "", fiscalCode, from, to)
    }

    /**
     * Uses the same 1 to 25 default range as getOperationLog. Results arrive on
     * notificationListState.
     */
    fun getNotificationList(fiscalCode:String, from: Int = 1, to: Int = 25) {
        fseRepository.getNotificationsList(
            getAccountData(getApplication(), "authorization") ?: "", fiscalCode, from, to)
    }

    /**
     * The request carries exactly one notification change. Its channel type comes from the first
     * listed channel and is null when the notification has no channels.
     */
    fun modifyNotifications(fiscalCode:String, isSelected: Boolean, notification: NotificationsListResponse.Payload.Result) {
        val request = ModifyNotificationsRequest()
        request.fiscalCode = fiscalCode
        // If notifiche is null, the safe call adds nothing and the request is sent with only the
        // fiscal code set.
        request.notifiche?.add(
            ModifyNotificationsRequest.Notifiche(
                notification.notifica?.codice,
                isSelected,
                notification.canali?.firstOrNull()?.tipo
            )
        )
        fseRepository.modifyNotifications(
            getAccountData(getApplication(), "authorization") ?: "", request)
    }

    /**
     * Assembles a request with fixed version "1.0" and type "COVID-19". It holds the patient and
     * job data from detection, symptom data from medicalHistoryData, and a single test result with
     * a fixed service description and code.
     */
    fun sendDetection(detection: DetectionTemp, medicalHistoryData: MedicalHistoryDataTemp, serologicalTest: SerologicalTestTemp) {
        val request = DetectionRequest(
            "1.0",
            "COVID-19",
            Assistito(
                codiceFiscale = detection.codiceFiscale,
                numeroTelefono = detection.numeroTelefono,
                tesseraSanitaria = detection.tesseraSanitaria,
                codiceAsl = detection.codiceAsl,
                lavoro = Lavoro(
                    codiceRuolo = detection.codiceRuolo,
                    descAltroRuolo = detection.descAltroRuolo,
                    cap = detection.cap,
                    luogo = detection.luogo
                )
            ),
            dateEsposizioni = medicalHistoryData.dateEsposizioni,
            dateFamiliareSintomi =medicalHistoryData.dateFamiliareSintomi,
            sintomi = Sintomi(
                T = medicalHistoryData.T,
                F =medicalHistoryData.F,
                D1 =medicalHistoryData.D1,
                D2 =medicalHistoryData.D2,
                AO =medicalHistoryData.AO,
                PP =medicalHistoryData.PP
            ),
            sintomiUltimoMese =medicalHistoryData.sintomiUltimoMese,
            risultati = arrayListOf(
                Risultato(
                    dataRilevamento = serologicalTest.dataRilevamento,
                    oraRilevamento = serologicalTest.oraRilevamento,
                    descrizionePrestazione = "VIRUS COVID19 ANTICORPI IgG+IgM TEST RAPIDO",
                    codicePrestazione = "4724.001",
                    valido = serologicalTest.valido,
                    esiti = Esiti(
                        IgG = serologicalTest.esiti?.IgG,
                        IgM = serologicalTest.esiti?.IgM
                    ),
                    allegati = serologicalTest.allegati
                )
            )
        )
        // The response is delivered asynchronously through detectionState.
        fseRepository.sendDetection(request)

    }
}
