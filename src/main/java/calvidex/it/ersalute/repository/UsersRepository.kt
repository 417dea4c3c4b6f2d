/*
 * Runs user-related UsersApi requests and publishes their results through LiveData fields that
 * screens observe. Each fetch method builds a RetrofitCallback from the API call and a set of
 * observables, calls startCall, and adds the returned value to the inherited calls collection. The
 * observables are a loading observable, the shared errorObservable, usually the shared
 * headerObservable, and a response LiveData for that request. init must run before any fetch
 * method, because it creates all the LiveData. Requests share isLoading and errorObservable, so
 * overlapping calls report to the same observers.
 */
package calvidex.it.ersalute.repository

import calvidex.it.ersalute.ErApplication
import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.model.fhir.Outcome
import calvidex.it.ersalute.network.RetrofitCallback
import calvidex.it.ersalute.network.api.UsersApi
import androidx.lifecycle.MutableLiveData
import javax.inject.Inject
import javax.inject.Singleton

/**
 * As a singleton within its injection component, one instance and its LiveData fields are shared
 * by every class that injects it.
 */
@Singleton
class UsersRepository @Inject constructor(
    private val api: UsersApi
) : Repository() {

    /**
     * Read once at construction; each request uses it to resolve the app_id and app_version string
     * resources, which are sent as the first two arguments of every API call.
     */
    private val ctx = ErApplication.instance.applicationContext

    /**
     * These fields are lateinit, so reading one before init runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var assistedUsersResponse: MutableLiveData<FHIRBundle>
    lateinit var userReservationsLoggedResponse: MutableLiveData<FHIRBundle>
    lateinit var userReservationsResponse: MutableLiveData<FHIRBundle>
    lateinit var userYourReservationsResponse: MutableLiveData<FHIRBundle>
    lateinit var ordersResponse: MutableLiveData<FHIRBundle>
    lateinit var userResponse: MutableLiveData<FHIRBundle>
    lateinit var userCheckResponse: MutableLiveData<FHIRBundle>
    /**
     * Used as the loading observable by most requests. getUserReservationsAsLogged uses
     * isHomeLoading instead when its loader is off.
     */
    lateinit var isLoading: MutableLiveData<LoadingInfos>
    lateinit var isHomeLoading: MutableLiveData<LoadingInfos>
    /**
     * Every request here reports failures to this one LiveData, so an observer cannot tell from
     * the field alone which request failed.
     */
    lateinit var errorObservable: MutableLiveData<Outcome>
    lateinit var headerObservable: MutableLiveData<String>
    lateinit var loginResponse: MutableLiveData<FHIRBundle>


    /**
     * Creates a new instance for each of the twelve LiveData fields. Calling it again replaces
     * them, so observers attached to the earlier instances stop receiving results.
     */
    override fun init(vararg values: Any?)
    {
        assistedUsersResponse = MutableLiveData()
        userReservationsLoggedResponse = MutableLiveData()
        userReservationsResponse = MutableLiveData()
        userYourReservationsResponse = MutableLiveData()
        ordersResponse = MutableLiveData()
        userResponse = MutableLiveData()
        userCheckResponse = MutableLiveData()
        isLoading = MutableLiveData()
        isHomeLoading = MutableLiveData()
        errorObservable = MutableLiveData()
        headerObservable = MutableLiveData()
        loginResponse = MutableLiveData()
    }

    fun login(
        username: String,
        password: String,
        showLoader: Boolean = true,
        description: String = "Caricamento in corso..."
    ) {
        // With showLoader false the loading observable is null, so no loading state is published
        // for this login.
        calls.add(RetrofitCallback(
            call = api.loginTemp(ctx.getString(R.string.app_id), ctx.getString(R.string.app_version), username, password),
            description = description,
            loadingObservable = if(showLoader) isLoading else null,
            errorObservable = errorObservable,
            responseLiveData = loginResponse,
            headerObservable = headerObservable
        ).startCall())
    }

    fun getAssistedUsers(
        authorization: String,
        fiscalCode: String,
        gradoDettaglio: Int,
        showLoader: Boolean = true,
        description: String = "Recupero dati assistito"
    ) {
        // Passes bypassEmptyStateError = true, as the reservation queries here do by default.
        // getOrders, getUser and login do not pass it.
        calls.add(RetrofitCallback(
            call = api.assistedUsers(
                ctx.getString(R.string.app_id), ctx.getString(R.string.app_version), authorization, fiscalCode, gradoDettaglio
            ),
            description = description,
            loadingObservable = if(showLoader) isLoading else null,
            errorObservable = errorObservable,
            responseLiveData = assistedUsersResponse,
            headerObservable = headerObservable,
            bypassEmptyStateError = true
        ).startCall())
    }

    /**
     * Unlike the other methods with showLoader, false here does not drop loading reporting. It
     * routes the state to isHomeLoading instead of isLoading.
     */
    fun getUserReservationsAsLogged(
        authorization: String,
        fiscalCode: String,
        regimiErogazione: List<String>,
        codResAziendale: String?=null,
        codAzienda: String?=null,
        showLoader: Boolean = true,
        description: String = "Recupero prenotazioni"
    ) {
        // codResAziendale and codAzienda default to null and are forwarded to the API unchanged.
        calls.add(RetrofitCallback(
            call = api.getReservations(
                ctx.getString(R.string.app_id), ctx.getString(R.string.app_version),
                authorization,
                fiscalCode,
                regimiErogazione,
                codResAziendale,
                codAzienda
            ),
            description = description,
            loadingObservable = if(showLoader) isLoading else isHomeLoading,
            errorObservable = errorObservable,
            responseLiveData = userReservationsLoggedResponse,
            headerObservable = headerObservable,
            bypassEmptyStateError = true
        ).startCall())
    }

    /**
     * This and getYourReservations send the same request but publish to separate LiveData. Screens
     * observing one are not updated by the other's results. bypassEmptyStateError follows
     * bypassEmptyState, which defaults to true.
     */
    fun getUserReservations(
        authorization: String,
        fiscalCode: String,
        regimiErogazione: List<String>,
        codResAziendale: String?=null,
        codAzienda: String?=null,
        description: String = "Recupero prenotazioni",
        bypassEmptyState: Boolean = true
    ) {
        // No headerObservable argument is given here, so this call never updates headerObservable.
        // getYourReservations makes the same request and does pass it.
        calls.add(RetrofitCallback(
            call = api.getReservations(
                ctx.getString(R.string.app_id), ctx.getString(R.string.app_version),
                authorization,
                fiscalCode,
                regimiErogazione,
                codResAziendale,
                codAzienda
            ),
            description = description,
            loadingObservable = isLoading,
            errorObservable = errorObservable,
            responseLiveData = userReservationsResponse,
            bypassEmptyStateError = bypassEmptyState
        ).startCall())
    }

    /**
     * Sends the same request as getUserReservations but publishes to userYourReservationsResponse.
     * It also passes headerObservable, which that method omits.
     */
    fun getYourReservations(
        authorization: String,
        fiscalCode: String,
        regimiErogazione: List<String>,
        codResAziendale: String?=null,
        codAzienda: String?=null,
        description: String = "Recupero prenotazioni",
        bypassEmptyState: Boolean = true
    ) {
        // bypassEmptyState is forwarded as bypassEmptyStateError, defaulting to true.
        calls.add(RetrofitCallback(
            call = api.getReservations(
                ctx.getString(R.string.app_id), ctx.getString(R.string.app_version),
                authorization,
                fiscalCode,
                regimiErogazione,
                codResAziendale,
                codAzienda
            ),
            description = description,
            loadingObservable = isLoading,
            errorObservable = errorObservable,
            responseLiveData = userYourReservationsResponse,
            headerObservable = headerObservable,
            bypassEmptyStateError = bypassEmptyState
        ).startCall())
    }

    /**
     * Has no showLoader parameter, so loading is always reported on isLoading.
     */
    fun getOrders(
        authorization: String,
        fiscalCode: String,
        description: String = "Recupero impegnative"
    ) {
        // The fixed 10 is passed as the last API argument, and callers cannot change it.
        calls.add(RetrofitCallback(
            call = api.getOrders(
                ctx.getString(R.string.app_id), ctx.getString(R.string.app_version),
                authorization, fiscalCode, 10
            ),
            description = description,
            loadingObservable = isLoading,
            errorObservable = errorObservable,
            responseLiveData = ordersResponse,
            headerObservable = headerObservable
        ).startCall())
    }

    /**
     * checkUser selects which LiveData receives the result, so a verification lookup can run
     * without overwriting userResponse.
     */
    fun getUser(
        authorization: String,
        fiscalCode: String,
        showLoader: Boolean = true,
        description: String = "Recupero dati assistito",
        checkUser: Boolean = false
    ) {
        // For example, getUser(auth, code, checkUser = true) publishes to userCheckResponse and
        // leaves userResponse unchanged. The default false publishes to userResponse.
        calls.add(RetrofitCallback(
            call = api.getUser(
                ctx.getString(R.string.app_id), ctx.getString(R.string.app_version), authorization, fiscalCode
            ),
            description = description,
            loadingObservable = if(showLoader) isLoading else null,
            errorObservable = errorObservable,
            responseLiveData = if(checkUser) userCheckResponse else userResponse,
            headerObservable = headerObservable
        ).startCall())
    }

}
