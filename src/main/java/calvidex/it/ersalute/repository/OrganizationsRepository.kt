/*
 * Fetches practitioner and organization data through OrganizationApi and publishes the results in
 * LiveData fields for observers. Each request method builds a call with the app id and version
 * from string resources and wraps it in a RetrofitCallback. That callback gets the shared loading,
 * error and header LiveData plus one response LiveData specific to the method. The method then
 * starts the call and stores the returned Call in the inherited calls list, so clearCalls can
 * cancel it. init must run first, because every field is lateinit and throws until it is assigned.
 */
package calvidex.it.ersalute.repository

import calvidex.it.ersalute.ErApplication
import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.model.fhir.Outcome
import calvidex.it.ersalute.network.RetrofitCallback
import calvidex.it.ersalute.network.api.OrganizationApi

import androidx.lifecycle.MutableLiveData

import javax.inject.Inject
import javax.inject.Singleton

/**
 * One instance per injector, so every consumer shares these LiveData fields. Calling init again
 * replaces them, and observers still attached to the old objects stop receiving updates.
 */
@Singleton
class OrganizationsRepository @Inject constructor(private val api : OrganizationApi) : Repository() {

    /**
     * Read at construction, so ErApplication.instance must already be set when this repository is
     * injected. The context is used only to look up the app id and version strings.
     */
    private val ctx = ErApplication.instance.applicationContext

    lateinit var isLoading: MutableLiveData<LoadingInfos>
    lateinit var errorObservable: MutableLiveData<Outcome>
    lateinit var practitionerResponse: MutableLiveData<FHIRBundle>
    lateinit var organizationsResponse: MutableLiveData<FHIRBundle>
    lateinit var organizationsLoggedResponse: MutableLiveData<FHIRBundle>
    lateinit var organizationsReservationsResponse: MutableLiveData<FHIRBundle>
    lateinit var organizationsModifyReservationsResponse: MutableLiveData<FHIRBundle>
    lateinit var headerObservable: MutableLiveData<String>

    /**
     * The values argument is ignored. Each call creates fresh, empty LiveData for all eight
     * fields.
     */
    override fun init(vararg values: Any?) {
        practitionerResponse = MutableLiveData()
        organizationsResponse = MutableLiveData()
        organizationsLoggedResponse = MutableLiveData()
        organizationsReservationsResponse = MutableLiveData()
        organizationsModifyReservationsResponse = MutableLiveData()
        isLoading = MutableLiveData()
        headerObservable = MutableLiveData()
        errorObservable = MutableLiveData()
    }

    /**
     * Only this method fills practitionerResponse. The nullable nome is passed to getDoctors
     * unchanged.
     */
    fun getPractitioners(authorization: String,
                         azienda: String,
                         cognome: String,
                         nome: String?,
                         description: String="Recupero medici"){
        api.getDoctors(ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                authorization,
                azienda,
                cognome,
                nome)
                .let { RetrofitCallback(it,
                        description,
                        isLoading,
                        errorObservable,
                        practitionerResponse,
                        headerObservable=headerObservable) }
                .let { calls.add(it.startCall()) }
    }

    /**
     * Authorized search whose result goes to organizationsLoggedResponse. It shares isLoading,
     * errorObservable and headerObservable with every other request, so overlapping calls report
     * into the same streams.
     */
    fun searchOrganizations(authorization: String, request : FHIRBundle, description: String="Recupero dati aziende"){
        api.searchOrganizations(ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                authorization,
                request)
                .let { RetrofitCallback(it,
                        description,
                        isLoading,
                        errorObservable,
                        organizationsLoggedResponse,
                        headerObservable=headerObservable) }
                .let { calls.add(it.startCall()) }
    }

    /**
     * Sends the same request as the authorized searchOrganizations. Only the target LiveData
     * differs, which keeps reservation results apart from other organization searches.
     */
    fun searchOrganizationsForReservations(authorization: String, request : FHIRBundle, description: String="Recupero dati aziende"){
        api.searchOrganizations(ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                authorization,
                request)
                .let { RetrofitCallback(it,
                        description,
                        isLoading,
                        errorObservable,
                        organizationsReservationsResponse,
                        headerObservable=headerObservable) }
                .let { calls.add(it.startCall()) }
    }

    /**
     * Overload without a token that uses the api variant taking no authorization. Calling
     * searchOrganizations with a bundle as the first argument selects this one, since the other
     * overload needs a String first.
     */
    fun searchOrganizations( request : FHIRBundle, description: String="Recupero dati aziende"){
        api.searchOrganizations(ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                request)
                .let { RetrofitCallback(it,
                        description,
                        isLoading,
                        errorObservable,
                        organizationsResponse,
                        headerObservable=headerObservable) }
                .let { calls.add(it.startCall()) }
    }

    /**
     * Same authorized search again, published to organizationsModifyReservationsResponse for
     * observers of reservation changes.
     */
    fun searchModifyOrganizations(authorization: String, request : FHIRBundle, description: String="Recupero dati aziende"){
        api.searchOrganizations(ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_version),
                authorization,
                request)
                .let { RetrofitCallback(it,
                        description,
                        isLoading,
                        errorObservable,
                        organizationsModifyReservationsResponse,
                        headerObservable=headerObservable) }
                .let { calls.add(it.startCall()) }
    }
}
