/*
 * Sends the app's requests to one remote health service (login, profile, logout, registration,
 * consents, operation log, notification settings and detection uploads) and publishes each outcome
 * through LiveData fields that view models observe. Each request method builds its URL by
 * appending a fixed path to the url_fse string resource, adds the app_id and app_version
 * resources, and wraps the call in a RetrofitCallbackFSE. That callback gets a text label, the
 * shared loading and error observables and a result observable. The started call is then kept in
 * the inherited calls collection. init must run before any other method, because every observable
 * is lateinit and reading one earlier throws UninitializedPropertyAccessException.
 */
package calvidex.it.ersalute.repository

import calvidex.it.ersalute.ErApplication
import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fse.OutcomeFSE
import calvidex.it.ersalute.model.fse.request.ModifyConsentRequest
import calvidex.it.ersalute.model.fse.request.ModifyConsentWithVisibilityRequest
import calvidex.it.ersalute.model.fse.request.ModifyNotificationsRequest
import calvidex.it.ersalute.model.fse.request.RegistrationRequest
import calvidex.it.ersalute.model.fse.response.BeginRegisterResponse
import calvidex.it.ersalute.model.fse.response.LoginFSEResponse
import calvidex.it.ersalute.model.fse.response.NotificationsListResponse
import calvidex.it.ersalute.model.fse.response.OperationLogResponse
import calvidex.it.ersalute.model.fse.response.ProfileResponse
import calvidex.it.ersalute.model.monitoring.DetectionRequest
import calvidex.it.ersalute.network.RetrofitCallbackFSE
import calvidex.it.ersalute.network.SuccessNetworkResponse
import calvidex.it.ersalute.network.api.UsersFSEApi

import android.content.Context

import androidx.lifecycle.MutableLiveData

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf

@Singleton
class UsersFSERepository @Inject constructor(private val api: UsersFSEApi) : Repository() {

    /**
     * Read once, from the application singleton, when the repository is built, so
     * ErApplication.instance must already be set when injection creates this class. Using the
     * application context means no activity is held by this long-lived singleton.
     */
    private val ctx: Context = ErApplication.instance.applicationContext

    //Observables exchange with VM
    lateinit var isLoading: MutableLiveData<LoadingInfos>
    /**
     * Every request gets this same error observable, so a failure from any call lands here and
     * observers cannot tell from the observable alone which request failed.
     */
    lateinit var errorObservable: MutableLiveData<OutcomeFSE>
    lateinit var authorizationResponse: MutableLiveData<LoginFSEResponse>
    lateinit var profileResponse: MutableLiveData<ProfileResponse>
    lateinit var headerObservable: MutableLiveData<Headers>
    /**
     * Only getAuthorization and clearLoginAuth write here. Login headers are kept apart from the
     * shared headerObservable that the authenticated calls fill.
     */
    lateinit var loginHeaderObservable: MutableLiveData<Headers>
    lateinit var logoutResponse: MutableLiveData<OutcomeFSE>
    lateinit var beginRegisterResponse: MutableLiveData<BeginRegisterResponse>
    lateinit var completeRegisterResponse: MutableLiveData<OutcomeFSE>
    lateinit var changeConsentResponse: MutableLiveData<OutcomeFSE>
    lateinit var operationLogResponse: MutableLiveData<OperationLogResponse>
    lateinit var notificationListResponse: MutableLiveData<NotificationsListResponse>
    lateinit var modifyNotificationsResponse: MutableLiveData<OutcomeFSE>
    lateinit var detectionResponse: MutableLiveData<OutcomeFSE>

    /**
     * The arguments are ignored. Each call creates fresh LiveData instances, so calling init again
     * on this singleton replaces them, and observers attached to the old instances stop getting
     * updates.
     */
    override fun init(vararg values: Any?) {
        authorizationResponse = MutableLiveData()
        beginRegisterResponse = MutableLiveData()
        operationLogResponse = MutableLiveData()
        notificationListResponse = MutableLiveData()
        modifyNotificationsResponse = MutableLiveData()
        changeConsentResponse = MutableLiveData()
        completeRegisterResponse = MutableLiveData()
        profileResponse = MutableLiveData()
        logoutResponse = MutableLiveData()
        isLoading = MutableLiveData()
        errorObservable = MutableLiveData()
        headerObservable = MutableLiveData()
        loginHeaderObservable = MutableLiveData()
        detectionResponse = MutableLiveData()
    }

    /**
     * Uses value rather than postValue, so LiveData requires this to run on the main thread. Both
     * login observables are overwritten, so observers get a new login state instead of keeping the
     * last authorization and headers.
     */
    fun clearLoginAuth() {
        authorizationResponse.value = LoginFSEResponse(null)
        loginHeaderObservable.value = headersOf("X-Auth", "")
    }

    /**
     * The path is appended directly to url_fse, so that resource must end with a slash for the URL
     * to be well formed; this holds for every method below. spidCode is optional and goes to the
     * API as null when omitted.
     */
    fun getAuthorization(
        loginUID: String,
        spidCode: String? = null,
        description: String = "Richiesta autorizzazione"
    ) {
        // The response goes to authorizationResponse, and its headers go to loginHeaderObservable
        // rather than the shared header observable.
        calls.add(
            RetrofitCallbackFSE(
                api.getAuthorization(ctx.getString(R.string.url_fse) + "authentication/autorizzazione", ctx.getString(
                    R.string.app_id), ctx.getString(R.string.app_version), loginUID, spidCode),
                description, isLoading, errorObservable, authorizationResponse, headerObservable = loginHeaderObservable
            ).startCall()
        )
    }

    /**
     * The authorization value and fiscal code are passed through as given. The profile lands in
     * profileResponse and the response headers in the shared headerObservable.
     */
    fun getProfile(
        authorization: String,
        fiscalcode: String,
        description: String = "Recupero dati profilo"
    ) {
        calls.add(
            RetrofitCallbackFSE(
                api.getProfile(ctx.getString(R.string.url_fse) + "profilo/datiAssistito", ctx.getString(
                    R.string.app_id), ctx.getString(R.string.app_version), authorization, fiscalcode),
                description, isLoading, errorObservable, profileResponse, headerObservable = headerObservable
            ).startCall()
        )
    }

    /**
     * Only posts the server outcome to logoutResponse. It does not reset the login observables, so
     * callers that want that must also call clearLoginAuth.
     */
    fun logout(
        authorization: String,
        description: String = "Disconnessione in corso..."
    ) {
        calls.add(
            RetrofitCallbackFSE(
                api.logout(ctx.getString(R.string.url_fse) + "authentication/logout", ctx.getString(
                    R.string.app_id), ctx.getString(R.string.app_version), authorization),
                description, isLoading, errorObservable, logoutResponse, headerObservable = headerObservable
            ).startCall()
        )
    }

    /**
     * Takes no authorization and passes no header observable, so the response headers are handled
     * by whatever RetrofitCallbackFSE does by default.
     */
    fun beginRegister(
        fiscalcode: String,
        description: String = "Inizio registrazione"
    ) {

        calls.add(
            RetrofitCallbackFSE(
                api.beginRegister(ctx.getString(R.string.url_fse) + "authentication/inizioRegistrazione",
                    ctx.getString(R.string.app_id), ctx.getString(R.string.app_version), fiscalcode),
                description, isLoading, errorObservable, beginRegisterResponse
            ).startCall()
        )
    }

    /**
     * Like beginRegister, it sends no authorization and passes no header observable. The
     * registration data in bundle is sent as given.
     */
    fun completeRegister(
        bundle: RegistrationRequest,
        description: String = "Completamento registrazione"
    ) {
        calls.add(
            RetrofitCallbackFSE(
                api.completeRegister(ctx.getString(R.string.url_fse) + "authentication/completaRegistrazione",
                    ctx.getString(
                        R.string.app_id), ctx.getString(R.string.app_version), bundle),
                description, isLoading, errorObservable, completeRegisterResponse
            ).startCall()
        )
    }

    /**
     * The type argument is written out because the two lambdas change the mapping. The first
     * pulls value out of the response holder, and the second wraps commonResponse in a
     * SuccessNetworkResponse.
     */
    fun changeConsent(
        authorization: String,
        bundle: ModifyConsentRequest,
        description: String = "Modifica consensi"
    ) {
        calls.add(
            RetrofitCallbackFSE<OutcomeFSE>(
                api.modifyConsent(ctx.getString(R.string.url_fse) + "profilo/modificaConsensi",
                    ctx.getString(
                        R.string.app_id), ctx.getString(R.string.app_version), authorization, bundle),
                description, isLoading, errorObservable, changeConsentResponse, { any -> any.value },
                { SuccessNetworkResponse(it.commonResponse) }, headerObservable
            ).startCall()
        )
    }

    /**
     * Differs from the overload above only in the request type. Both post to the same
     * changeConsentResponse, so an observer cannot tell which overload produced a result.
     */
    fun changeConsent(
        authorization: String,
        bundle: ModifyConsentWithVisibilityRequest,
        description: String = "Modifica consensi"
    ) {
        calls.add(
            RetrofitCallbackFSE<OutcomeFSE>(
                api.modifyConsent(ctx.getString(R.string.url_fse) + "profilo/modificaConsensi",
                    ctx.getString(
                        R.string.app_id), ctx.getString(R.string.app_version), authorization, bundle),
                description, isLoading, errorObservable, changeConsentResponse, { any -> any.value },
                { SuccessNetworkResponse(it.commonResponse) }, headerObservable
            ).startCall()
        )
    }

    /**
     * from and to are passed to the API unchanged. Nothing here checks their order or sign, so,
     * for example, from = 10 and to = 5 is sent as is.
     */
    fun getOperationLog(
        authorization: String,
        fiscalcode: String,
        from: Int,
        to: Int,
        description: String = "Recupero storico operazioni"
    ) {
        calls.add(
            RetrofitCallbackFSE(
                api.getOperationsLog(ctx.getString(R.string.url_fse) + "notifiche/elencoOperazioni",
                    ctx.getString(
                        R.string.app_id), ctx.getString(R.string.app_version), authorization, fiscalcode, from, to),
                description, isLoading, errorObservable, operationLogResponse, headerObservable = headerObservable
            ).startCall()
        )
    }

    /**
     * Same pattern as getOperationLog, with from and to passed through unchecked. The result lands
     * in notificationListResponse.
     */
    fun getNotificationsList(
        authorization: String,
        fiscalcode: String,
        from: Int,
        to: Int,
        description: String = "Recupero notifiche"
    ) {
        calls.add(
            RetrofitCallbackFSE(
                api.getNotificationsList(ctx.getString(R.string.url_fse) + "notifiche/elencoNotificheConfigurabili",
                    ctx.getString(
                        R.string.app_id),
                    ctx.getString(R.string.app_version), authorization, fiscalcode, from, to),
                description, isLoading, errorObservable, notificationListResponse, headerObservable = headerObservable
            ).startCall()
        )
    }

    /**
     * Sends the new notification preferences in bundle with the caller's authorization. The
     * outcome lands in modifyNotificationsResponse and the headers in the shared headerObservable.
     */
    fun modifyNotifications(
        authorization: String,
        bundle: ModifyNotificationsRequest,
        description: String = "Modifica preferenze sulle notifiche"
    ) {
        calls.add(
            RetrofitCallbackFSE(
                api.modifyNotifications(ctx.getString(R.string.url_fse) + "notifiche/modificaNotificheConfigurabili",
                    ctx.getString(R.string.app_id), ctx.getString(
                        R.string.app_version), authorization, bundle),
                description, isLoading, errorObservable, modifyNotificationsResponse,
                headerObservable = headerObservable
            ).startCall()
        )
    }

    /**
     * Unlike the other calls on the shared headerObservable, it takes no authorization argument
     * and no description. It always uses the fixed label "Invio in corso" for the loading state.
     */
    fun sendDetection(
        bundle: DetectionRequest
    ) {
        calls.add(
            RetrofitCallbackFSE(
                api.sendRilevazione(ctx.getString(R.string.url_fse) + "monitoraggio/trasmetti",
                    ctx.getString(R.string.app_id), ctx.getString(
                        R.string.app_version), bundle),
                "Invio in corso", isLoading, errorObservable, detectionResponse, headerObservable = headerObservable
            ).startCall()
        )
    }
}
