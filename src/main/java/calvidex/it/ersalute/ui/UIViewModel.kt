/*
 * Acts as a shared hub of UI state that merges the live state of five data repositories and holds
 * screen-level settings for observers. On construction it initializes each repository and funnels
 * its loading flags, errors and headers into three MediatorLiveData streams. Errors from the two
 * FSE repositories are rebuilt into the Outcome issue shape used by the other three, and an
 * authorization code on the first error posts false to loggedState. The remaining methods post
 * values or click callbacks to LiveData fields read by the UI, and manage two user holders:
 * selectedUser, mutated in place, and currentSelectedUser, whose changes reach currentUser
 * observers only when reposted. Pending repository calls are cleared on demand through CallManager
 * and again when the view model is destroyed.
 */
package calvidex.it.ersalute.ui

import calvidex.it.ersalute.interfaces.CallManager
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fhir.Outcome
import calvidex.it.ersalute.model.fhir.UserInfos
import calvidex.it.ersalute.model.fse.response.ProfileResponse
import calvidex.it.ersalute.repository.DocumentsFSERepository
import calvidex.it.ersalute.repository.OrganizationsRepository
import calvidex.it.ersalute.repository.ReservationsRepository
import calvidex.it.ersalute.repository.UsersFSERepository
import calvidex.it.ersalute.repository.UsersRepository

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import javax.inject.Inject

import org.hl7.fhir.instance.model.Patient

/**
 * Dependencies are constructor-injected; the Application goes to AndroidViewModel and is not kept
 * in a field here.
 */
class UIViewModel @Inject constructor(
    private val organizationsRepository: OrganizationsRepository,
    private val reservationsRepository: ReservationsRepository,
    private val usersRepository: UsersRepository,
    private val documentsFSERepository: DocumentsFSERepository,
    private val usersFSERepository: UsersFSERepository,
    applicationContext: Application
) : AndroidViewModel(applicationContext), CallManager {

    /**
     * Set to false by setLoggedState or by any error stream whose first error code is 401 or 403;
     * only setLoggedState(true) sets it to true.
     */
    val loggedState = MutableLiveData<Boolean>()
    val vaccineRequestState = MutableLiveData<Event<Boolean>>()
    private val _selectedUser = MutableLiveData<UserInfos>()
    val selectedUser: LiveData<UserInfos> get() = _selectedUser
    private val currentSelectedUser = MutableLiveData<UserInfos>()
    /**
     * Each posted UserInfos is wrapped in a new Event by the map, so reposting the same mutated
     * instance still produces a fresh emission.
     */
    val currentUser: LiveData<Event<UserInfos>> =
        Transformations.map(currentSelectedUser) { Event(it) }
    /**
     * Holds whatever any of the five repositories posted last, not a combination: if one posts a
     * loading value and another then posts a finished one, loadingState shows the second.
     */
    val loadingState = MediatorLiveData<LoadingInfos>()
    val errorState = MediatorLiveData<Event<Outcome>>()
    val headerState = MediatorLiveData<Event<String>>()
    val navigationBottomBarState = MutableLiveData<Boolean>()
    val navigationInnerBottomBarState = MutableLiveData<Boolean>()
    val titleState = MutableLiveData<String>()
    /**
     * The lambda is held by this view model through the LiveData, so it stays referenced until
     * replaced or the view model is gone.
     */
    val innerNextButtonState = MutableLiveData<(() -> Unit)?>()
    val innerNextButtonTitle = MutableLiveData<String>()
    val innerPrevButtonState = MutableLiveData<(() -> Unit)?>()
    /**
     * Pairs a message with an optional action; setBottomToast defaults the action to null.
     */
    val bottomToast = MutableLiveData<Pair<String, (() -> Any?)?>>()
    val topToast = MutableLiveData<String>()
    val showHomeAsBack = MutableLiveData<Boolean>()
    val backAction = MutableLiveData<Event<Boolean>>()
    val navigateAction = MutableLiveData<Event<Boolean>>()
    val showHomeAsClose = MutableLiveData<Boolean>()
    val uploadAction = MutableLiveData<(() -> Unit)?>()
    val filterAction = MutableLiveData<(() -> Unit)?>()
    val favoriteAction = MutableLiveData<(() -> Unit)?>()
    /**
     * Starts as false, unlike the other fields, which hold no value until first posted.
     */
    val favoriteIconToggle = MutableLiveData(false)
    val userAction = MutableLiveData<(() -> Unit)?>()
    val backToParent = MutableLiveData<Event<Boolean>>()

    /**
     * Each repository is initialized before its observables are attached as sources below.
     */
    init {
        organizationsRepository.init()
        reservationsRepository.init()
        usersRepository.init()
        documentsFSERepository.init()
        usersFSERepository.init()
        // postValue defers delivery to the main thread, so values posted in quick succession can
        // overwrite earlier ones before observers see them.
        loadingState.addSource(organizationsRepository.isLoading) { loadingState.postValue(it) }
        loadingState.addSource(reservationsRepository.isLoading) { loadingState.postValue(it) }
        loadingState.addSource(usersRepository.isLoading) { loadingState.postValue(it) }
        loadingState.addSource(documentsFSERepository.isLoading) { loadingState.postValue(it) }
        loadingState.addSource(usersFSERepository.isLoading) { loadingState.postValue(it) }
        // An authorization error (403 or 401) on the first issue logs the user out
        errorState.addSource(Transformations.map(organizationsRepository.errorObservable) { Event(it) }) { event ->
            errorState.postValue(event)
            // Only the first issue is checked: issue codes ["500", "401"] leave loggedState
            // unchanged, while ["401"] posts false. The error itself is posted before the check
            // either way.
            if (event.value.issue?.firstOrNull()?.code == "403" || event.value.issue?.firstOrNull()?.code == "401") {
                loggedState.postValue(false)
            }
        }
        errorState.addSource(Transformations.map(reservationsRepository.errorObservable) { Event(it) }) { event ->
            errorState.postValue(event)
            if (event.value.issue?.firstOrNull()?.code == "403" || event.value.issue?.firstOrNull()?.code == "401") {
                loggedState.postValue(false)
            }
        }
        errorState.addSource(Transformations.map(usersRepository.errorObservable) { Event(it) }) { event ->
            errorState.postValue(event)
            if (event.value.issue?.firstOrNull()?.code == "403" || event.value.issue?.firstOrNull()?.code == "401") {
                loggedState.postValue(false)
            }
        }
        // FSE errors, warnings and infos are converted into a FHIR-like outcome
        errorState.addSource(Transformations.map(documentsFSERepository.errorObservable) { Event(it) }) { event ->
            val issuesList = mutableListOf<Outcome.Issue>()
            // Each FSE error becomes an issue with severity "error", reusing its code as both the
            // issue code and the coding code and carrying messaggio as the coding text.
            event.value?.errors?.forEach { error ->
                issuesList.add(
                    Outcome.Issue(
                        error.code,
                        Outcome.Issue.Details(
                            listOf(
                                Outcome.Issue.Details.Coding(
                                    error.code,
                                    error.messaggio
                                )
                            )
                        ), "error"
                    )
                )
            }
            // Warning and info carry no code, so they get code "0" with severities "warning" and
            // "information". Example: one error E1 plus a warning w yield an Outcome of two
            // issues, E1/error then 0/warning.
            event.value?.warning?.let {
                issuesList.add(
                    Outcome.Issue(
                        "0",
                        Outcome.Issue.Details(listOf(Outcome.Issue.Details.Coding("0", it))),
                        "warning"
                    )
                )
            }
            event.value?.info?.let {
                issuesList.add(
                    Outcome.Issue(
                        "0",
                        Outcome.Issue.Details(listOf(Outcome.Issue.Details.Coding("0", it))),
                        "information"
                    )
                )
            }

            // With no errors, warning or info in the response, an Outcome with an empty issue list
            // is still posted.
            val outcome = Outcome(issuesList)

            errorState.postValue(Event(outcome))
            // Logout here looks at the first error of the raw FSE response, not at the built issue
            // list.
            if (event.value?.errors?.firstOrNull()?.code == "403" || event.value?.errors?.firstOrNull()?.code == "401") {
                loggedState.postValue(false)
            }
        }
        // Same conversion as the documents repository block above; a change to the mapping has to
        // be made in both places.
        errorState.addSource(Transformations.map(usersFSERepository.errorObservable) { Event(it) }) { event ->
            val issuesList = mutableListOf<Outcome.Issue>()
            event.value?.errors?.forEach { error ->
                issuesList.add(
                    Outcome.Issue(
                        error.code,
                        Outcome.Issue.Details(listOf(Outcome.Issue.Details.Coding(error.code, error.messaggio))),
                        "error"
                    )
                )
            }
            event.value?.warning?.let {
                issuesList.add(
                    Outcome.Issue(
                        "0",
                        Outcome.Issue.Details(listOf(Outcome.Issue.Details.Coding("0", it))),
                        "warning"
                    )
                )
            }
            event.value?.info?.let {
                issuesList.add(
                    Outcome.Issue(
                        "0",
                        Outcome.Issue.Details(listOf(Outcome.Issue.Details.Coding("0", it))),
                        "information"
                    )
                )
            }

            val outcome = Outcome(issuesList)

            errorState.postValue(Event(outcome))
            if (event.value?.errors?.firstOrNull()?.code == "403" || event.value?.errors?.firstOrNull()?.code == "401") {
                loggedState.postValue(false)
            }
        }
        // Header values from the three FHIR repositories are forwarded unchanged.
        headerState.addSource(Transformations.map(organizationsRepository.headerObservable) { Event(it) }) {
            headerState.postValue(it)
        }
        headerState.addSource(Transformations.map(reservationsRepository.headerObservable) { Event(it) }) {
            headerState.postValue(it)
        }
        headerState.addSource(Transformations.map(usersRepository.headerObservable) { Event(it) }) {
            headerState.postValue(it)
        }
        // FSE repositories expose the raw headers; only the X-Auth value is forwarded
        headerState.addSource(Transformations.map(documentsFSERepository.headerObservable) { Event(it) }) { event ->
            event.value.firstOrNull { it.first == "X-Auth" }?.second?.let {
                // When no pair is named exactly X-Auth (String equality is case-sensitive),
                // nothing is posted and headerState keeps its previous value.
                headerState.postValue(Event(it))
            }
        }
        // Same X-Auth lookup, applied to the users FSE repository.
        headerState.addSource(Transformations.map(usersFSERepository.headerObservable) { Event(it) }) { event ->
            event.value.firstOrNull { it.first == "X-Auth" }?.second?.let {
                headerState.postValue(Event(it))
            }
        }
    }

    /**
     * Called through CallManager; cancels pending repository calls without destroying the view
     * model, so the sources attached in init stay in place.
     */
    override fun clear() {
        reservationsRepository.clearCalls()
        organizationsRepository.clearCalls()
        usersRepository.clearCalls()
        documentsFSERepository.clearCalls()
        usersFSERepository.clearCalls()
    }

    /**
     * Runs the same five clearCalls before the framework's own cleanup in super.onCleared.
     */
    override fun onCleared() {
        reservationsRepository.clearCalls()
        organizationsRepository.clearCalls()
        usersRepository.clearCalls()
        documentsFSERepository.clearCalls()
        usersFSERepository.clearCalls()
        super.onCleared()
    }

    /**
     * postValue allows calls from any thread; the value reaches observers later on the main
     * thread.
     */
    fun setLoggedState(state: Boolean) {
        loggedState.postValue(state)
    }

    /**
     * Posts a fresh Event(true) each time, so repeated requests are each emitted.
     */
    fun setVaccineRequest() {
        vaccineRequestState.postValue(Event(true))
    }

    /**
     * Reads the current value synchronously; returns null until setSelectedUser(user) has run.
     */
    fun peekSelectedUser() = _selectedUser.value

    /**
     * Null when no user is selected.
     */
    fun peekSelectedUserId() = _selectedUser.value?.getUserId()

    /**
     * Changes fields of the held UserInfos in place and posts nothing, so selectedUser observers
     * are not notified; with no user held, the call does nothing. A null argument leaves its
     * matching field as it was.
     */
    fun setSelectedUser(
        patient: Patient? = null,
        userFse: ProfileResponse.Payload? = null,
        assistiti: List<Patient>? = null
    ) {
        patient?.let { _selectedUser.value?.userFHIR = it }
        userFse?.let { _selectedUser.value?.userFSE = it }
        assistiti?.let { _selectedUser.value?.assistiti = it }
    }

    /**
     * Clears the three fields on the same instance but keeps the instance, so selectedUser stays
     * non-null.
     */
    fun resetSelectedUser() {
        _selectedUser.value?.userFHIR = null
        _selectedUser.value?.userFSE = null
        _selectedUser.value?.assistiti = null
    }

    /**
     * Uses setValue, so it must run on the main thread, and observers receive the value at once.
     */
    fun setSelectedUser(user: UserInfos) {
        _selectedUser.value = user
    }

    /**
     * Replaces the held user; currentUser emits it wrapped in an Event once the post is applied.
     */
    fun setCurrentSelectedUser(user: UserInfos) {
        currentSelectedUser.postValue(user)
    }

    /**
     * Mutates the held user the same way as updateCurrentSelectedUser, then reposts that instance
     * so currentUser emits again.
     */
    fun setCurrentSelectedUser(
        patient: Patient? = null,
        userFse: ProfileResponse.Payload? = null,
        assistiti: List<Patient>? = null
    ) {
        patient?.let { currentSelectedUser.value?.userFHIR = it }
        userFse?.let { currentSelectedUser.value?.userFSE = it }
        assistiti?.let { currentSelectedUser.value?.assistiti = it }

        // Posts whatever value is held now; after an earlier postValue not yet applied, this can
        // still be the previous user, or null if none was ever set.
        currentSelectedUser.postValue(currentSelectedUser.value)
    }

    /**
     * Same in-place changes without reposting, so currentUser does not emit for them.
     */
    fun updateCurrentSelectedUser(
        patient: Patient? = null,
        userFse: ProfileResponse.Payload? = null,
        assistiti: List<Patient>? = null
    ) {
        patient?.let { currentSelectedUser.value?.userFHIR = it }
        userFse?.let { currentSelectedUser.value?.userFSE = it }
        assistiti?.let { currentSelectedUser.value?.assistiti = it }
    }

    fun showNavigationBottomBar(show: Boolean) {
        navigationBottomBarState.postValue(show)
    }

    fun showInnerNavigationBottomBar(show: Boolean) {
        navigationInnerBottomBarState.postValue(show)
    }

    fun setToolbarTitle(string: String) {
        titleState.postValue(string)
    }

    fun setInnerNextButtonState(onClickListener: (() -> Unit)?) {
        innerNextButtonState.postValue(onClickListener)
    }

    fun setInnerNextButtonTitle(string: String) {
        innerNextButtonTitle.postValue(string)
    }

    fun setInnerPrevButtonState(onClickListener: (() -> Unit)?) {
        innerPrevButtonState.postValue(onClickListener)
    }

    /**
     * The action defaults to null for a plain message.
     */
    fun setBottomToast(string: String, action: (() -> Any?)? = null) {
        bottomToast.postValue(Pair(string, action))
    }

    fun setTopToast(string: String) {
        topToast.postValue(string)
    }

    /**
     * Each call posts a new Event(true) on backAction, so repeated calls are each emitted.
     */
    fun triggerUpNavigation(){
        backAction.postValue(Event(true))
    }
}
