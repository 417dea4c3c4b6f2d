/*
 * Declares the Retrofit calls for FSE user accounts: authorisation, registration, logout,
 * notifications, operation log, profile, consent settings and sending detections. Every method
 * takes its address through @Url, so the caller passes the address on each call. Registration
 * comes in two steps, beginRegister with the fiscal code and then completeRegister with the
 * filled-in request. Calls that act on an existing session send the X-Auth header, while
 * authorisation and registration send only the app headers.
 */
package calvidex.it.ersalute.network.api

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
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface UsersFSEApi {

    /**
     * spidCode is dropped from the query when null, so the call works with loginUID alone.
     */
    @GET
    fun getAuthorization(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Query("loginUID") loginUID: String,
        @Query("spidCode") spidCode: String?,
    ): Call<LoginFSEResponse>

    @GET
    fun beginRegister(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Query("codiceFiscale") fiscalCode: String
    ): Call<BeginRegisterResponse>

    /**
     * The RegistrationRequest is serialised as the JSON body, and the converter parses the outcome
     * into OutcomeFSE.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun completeRegister(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Body user: RegistrationRequest
    ): Call<OutcomeFSE>

    /**
     * Sends only the URL, with neither the app headers nor X-Auth.
     */
    @GET
    fun getUserUID(@Url url: String): Call<OutcomeFSE>

    @GET
    fun logout(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
    ): Call<OutcomeFSE>

    /**
     * from and to are appended as query values exactly as passed, as in getOperationsLog.
     */
    @GET
    fun getNotificationsList(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
        @Query("from") from: Int,
        @Query("to") to: Int,
    ): Call<NotificationsListResponse>

    @GET
    fun getOperationsLog(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
        @Query("from") from: Int,
        @Query("to") to: Int,
    ): Call<OperationLogResponse>

    @GET
    fun getProfile(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
    ): Call<ProfileResponse>

    @Headers("Content-Type: application/json")
    @POST
    fun modifyNotifications(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body user: ModifyNotificationsRequest
    ): Call<OutcomeFSE>

    /**
     * The two modifyConsent overloads differ only in body type, and the compiler picks one from
     * the request's static type; both can target any URL the caller passes.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun modifyConsent(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body user: ModifyConsentRequest
    ): Call<OutcomeFSE>

    @Headers("Content-Type: application/json")
    @POST
    fun modifyConsent(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body user: ModifyConsentWithVisibilityRequest
    ): Call<OutcomeFSE>

    /**
     * The DetectionRequest is serialised by the configured converter, and no X-Auth header is
     * sent.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST
    fun sendRilevazione(
        @Url url: String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Body detectionRequest: DetectionRequest,
    ): Call<OutcomeFSE>

}
