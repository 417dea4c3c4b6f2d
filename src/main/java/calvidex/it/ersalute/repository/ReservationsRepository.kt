/*
 * Wraps each reservation endpoint of ReservationsApi in a RetrofitCallback, starts it at once and
 * keeps what startCall returns in the inherited calls collection. All requests share the
 * isLoading, errorObservable and headerObservable LiveData. Each request's payload lands in a
 * LiveData set aside for that operation, so a screen observes the field that matches the call it
 * made. init has to run before any request method, because the LiveData fields are lateinit and
 * are only created there. Each request sends the app_id and app_version string resources ahead of
 * its own arguments.
 */
package calvidex.it.ersalute.repository

import calvidex.it.ersalute.ErApplication
import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.model.fhir.Outcome
import calvidex.it.ersalute.network.RetrofitCallback
import calvidex.it.ersalute.network.api.ReservationsApi
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Singleton scope means one instance, and so one set of LiveData fields, is shared by every
 * injection site.
 */
@Singleton
class ReservationsRepository @Inject constructor(
        private val api: ReservationsApi
): Repository() {

    /**
     * Read once at construction from the application singleton, so ErApplication.instance must
     * already be set when the injector builds this repository; it is used only to resolve string
     * resources.
     */
    private val ctx = ErApplication.instance.applicationContext

    /**
     * Shared by all requests below; none of these fields exists until init runs, and reading one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var isLoading: MutableLiveData<LoadingInfos>
    lateinit var errorObservable: MutableLiveData<Outcome>
    lateinit var servicesResponse: MutableLiveData<FHIRBundle>
    lateinit var searchAvailabilitiesResponse: MutableLiveData<FHIRBundle>
    lateinit var searchModifyAvailabilitiesResponse: MutableLiveData<FHIRBundle>
    lateinit var makeReservationResponse: MutableLiveData<FHIRBundle>
    lateinit var modifyReservationResponse: MutableLiveData<FHIRBundle>
    lateinit var searchReservationsResponse: MutableLiveData<FHIRBundle>
    lateinit var getReservationDocumentResponse: MutableLiveData<FHIRBundle>
    lateinit var cancelReservationsResponse: MutableLiveData<FHIRBundle>
    lateinit var headerObservable: MutableLiveData<String>

    /**
     * Ignores its arguments and creates a fresh LiveData for every field. Calling it again swaps
     * in new objects, so observers attached to the old ones stop receiving results and callers
     * must read the fields again after each init.
     */
    override fun init(vararg values: Any?) {
        modifyReservationResponse = MutableLiveData()
        searchReservationsResponse  = MutableLiveData()
        makeReservationResponse = MutableLiveData()
        cancelReservationsResponse = MutableLiveData()
        getReservationDocumentResponse = MutableLiveData()
        searchAvailabilitiesResponse = MutableLiveData()
        searchModifyAvailabilitiesResponse = MutableLiveData()
        servicesResponse = MutableLiveData()
        isLoading = MutableLiveData()
        headerObservable = MutableLiveData()
        errorObservable = MutableLiveData()
    }

    /**
     * Only regime is required; descr, serviceCode, typePrescription and organizationCode may be
     * null and are forwarded unchanged to api.getServices in that order, with the result going to
     * servicesResponse.
     */
    fun getServices(regime: String, descr: String?, serviceCode: String?, typePrescription: String?, organizationCode: String?, description: String = "Recupero prestazioni") {
        // The four arguments after the api call are positional, so their order must match
        // RetrofitCallback's parameters, while headerObservable is passed by name.
        calls.add(RetrofitCallback(api.getServices(
                ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                regime,
                descr,
                serviceCode,
                typePrescription,
                organizationCode
            ),
                description,
                isLoading,
                errorObservable,
                servicesResponse,
                headerObservable = headerObservable
        ).startCall())
    }

    fun searchAvailabilities(
        auth: String,
        request: FHIRBundle,
        description: String = "Ricerca disponibilità"
    ) {
        // Only the two availability searches pass bypassEmptyStateError = true.
        calls.add(RetrofitCallback(api.searchAvailability(
                ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                auth,
                request
        ),
                description,
                isLoading,
                errorObservable,
                searchAvailabilitiesResponse, headerObservable = headerObservable, bypassEmptyStateError = true
        ).startCall())
    }

    /**
     * Calls the same endpoint with the same arguments as searchAvailabilities; only the target
     * LiveData differs, which keeps these results apart from searchAvailabilitiesResponse so an
     * observer of one is not triggered by the other.
     */
    fun searchModifyAvailabilities(
        auth: String,
        request: FHIRBundle,
        description: String = "Ricerca disponibilità"
    ) {
        calls.add(RetrofitCallback(api.searchAvailability(
                ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                auth,
                request
        ),
                description,
                isLoading,
                errorObservable,
                searchModifyAvailabilitiesResponse, headerObservable = headerObservable, bypassEmptyStateError = true
        ).startCall())
    }

    fun makeReservation(
            auth: String,
            request: FHIRBundle,
            description: String = "Prenotazione"
    ) {
        calls.add(RetrofitCallback(api.makeReservation(
                ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                auth,
                request
        ),
                description,
                isLoading,
                errorObservable,
                makeReservationResponse, headerObservable = headerObservable
        ).startCall())
    }

    /**
     * reservationCode goes between auth and the request body, following api.changeReservations;
     * the result lands in modifyReservationResponse rather than a field named after this method.
     */
    fun changeReservations(
        auth: String,
        request: FHIRBundle,
        reservationCode: String,
        description: String = "Modifica prenotazione"
    ) {
        calls.add(RetrofitCallback(api.changeReservations(
                ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                auth,
                reservationCode,
                request
        ),
                description,
                isLoading,
                errorObservable,
                modifyReservationResponse, headerObservable = headerObservable
        ).startCall())
    }

    /**
     * Unlike the other authenticated calls, auth may be null here and is forwarded as is, while
     * the other identifiers are required strings.
     */
    fun cancelYourReservation(
            auth: String?,
            codicePrenotazione: String,
            codiceFiscale: String,
            codiceAzienda: String,
            canale: String,
            email: String,
            description: String = "Disdetta prenotazione"
    ) {
        calls.add(RetrofitCallback(api.cancelReservation(
                ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                auth,
                codicePrenotazione,
                codiceFiscale,
                codiceAzienda,
                canale,
                email
        ),
        description,
            isLoading,
            errorObservable,
            cancelReservationsResponse, headerObservable = headerObservable
        ).startCall())
    }

    /**
     * richiesta and ricette may be null, with ricette defaulting to null and allegato to 0 when
     * omitted; because ricette sits before the required canale, a caller that skips ricette must
     * pass canale by name.
     */
    fun getReservationDocument(
            auth: String,
            codicePrenotazione: String,
            richiesta: String?,
            codiceFiscale: String,
            ricette: List<String>? = null,
            canale: String,
            allegato: Int = 0,
            description: String = "Recupero allegato"
    ) {
        calls.add(RetrofitCallback(api.getReservationDocument(
                ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                auth,
                codicePrenotazione,
                richiesta,
                codiceFiscale,
                ricette,
                canale,
                allegato
        ),
        description,
            isLoading,
            errorObservable,
            getReservationDocumentResponse, headerObservable = headerObservable
        ).startCall())
    }

}
