/*
 * Declares the Retrofit endpoints for the FSE document service: listing, fetching, uploading,
 * editing and deleting documents, reading menus, and the celiac endpoints. Every method receives
 * its address through @Url, so the caller passes the address on each call, and an absolute value
 * overrides the Retrofit base URL. Each method returns an unexecuted Call that the caller must
 * execute or enqueue.
 */
package calvidex.it.ersalute.network.api

import calvidex.it.ersalute.model.fse.DocumentFSE
import calvidex.it.ersalute.model.fse.FileDocumentFSE
import calvidex.it.ersalute.model.fse.OutcomeFSE
import calvidex.it.ersalute.model.fse.request.DeleteDocumentRequest
import calvidex.it.ersalute.model.fse.request.UploadAltroRequest
import calvidex.it.ersalute.model.fse.request.UploadPrescrizioneRequest
import calvidex.it.ersalute.model.fse.request.UploadRefertoRequest
import calvidex.it.ersalute.model.fse.request.UploadRicoveroRequest
import calvidex.it.ersalute.model.fse.request.UploadVaccinazioneRequest
import calvidex.it.ersalute.model.fse.response.CeliacInfoResponse
import calvidex.it.ersalute.model.fse.response.CeliacLogResponse
import calvidex.it.ersalute.model.fse.response.DocumentFSEResponse
import calvidex.it.ersalute.model.fse.response.DocumentMenuFilterResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Besides the URL, most methods send the app id header, the app version header and the X-Auth
 * token; getMenu omits X-Auth.
 */
interface DocumentsFSEApi {

    /**
     * The four query values are appended to any query string already in url; nothing here checks
     * that from is below to.
     */
    @GET
    fun getUserDocuments(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
        @Query("from") from: Int,
        @Query("to") to: Int,
        @Query("idMenu") idMenu: String
    ): Call<DocumentFSEResponse>

    /**
     * The document is selected by the numeric id and the origine string, sent together with the
     * fiscal code; the converter parses the body into FileDocumentFSE.
     */
    @GET
    fun getDocumentFile(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
        @Query("id") id: Long,
        @Query("origine") origine: String
    ): Call<FileDocumentFSE>


    /**
     * Takes no query parameters, so any filter has to be written into url by the caller; the
     * result type matches getUserDocuments.
     */
    @GET
    fun getUserDocumentsByFilter(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
    ): Call<DocumentFSEResponse>

    /**
     * Has the same shape as getUserDocumentsByFilter, so the URL is the only thing that tells the
     * two requests apart.
     */
    @GET
    fun getDocumentTypeCathegory(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
    ): Call<DocumentFSEResponse>

    @GET
    fun getUserMenu(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
    ): Call<DocumentMenuFilterResponse>

    /**
     * The five uploadDocument overloads differ only in body type, and Kotlin picks one at compile
     * time from the request's static type. The interface does not tie a request type to a URL, so
     * the caller decides which endpoint receives which body.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun uploadDocument(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body request: UploadRicoveroRequest
    ): Call<OutcomeFSE>

    @Headers("Content-Type: application/json")
    @POST
    fun uploadDocument(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body request: UploadPrescrizioneRequest
    ): Call<OutcomeFSE>


    @Headers("Content-Type: application/json")
    @POST
    fun uploadDocument(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body request: UploadVaccinazioneRequest
    ): Call<OutcomeFSE>

    @Headers("Content-Type: application/json")
    @POST
    fun uploadDocument(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body request: UploadRefertoRequest
    ): Call<OutcomeFSE>

    @Headers("Content-Type: application/json")
    @POST
    fun uploadDocument(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body request: UploadAltroRequest
    ): Call<OutcomeFSE>

    /**
     * The whole DocumentFSE is serialised as the body, so every field it holds is sent to the
     * server.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun modifyDocument(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body request: DocumentFSE,
    ): Call<OutcomeFSE>

    /**
     * Carries no X-Auth header, so it can be called before the user has a token.
     */
    @GET
    fun getMenu(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
    ): Call<OutcomeFSE>

    /**
     * Deletion is sent as a POST with a JSON body, not as an HTTP DELETE.
     */
    @Headers("Content-Type: application/json")
    @POST
    fun deleteDocument(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body request: DeleteDocumentRequest,
    ): Call<OutcomeFSE>

    @GET
    fun getCeliacUserData(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
    ): Call<CeliacInfoResponse>


    /**
     * Takes the same inputs and returns the same type as getCeliacUserData; only the URL separates
     * the two calls.
     */
    @GET
    fun getCeliacUserNewCode(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
    ): Call<CeliacInfoResponse>

    /**
     * Retrofit leaves out the dal and al query parameters when they are null, so the history can
     * be requested without a date bound.
     */
    @GET
    fun getCeliacUserHistory(
        @Url url:String,
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Query("codiceFiscale") fiscalCode: String,
        @Query("from") from: Int,
        @Query("to") to: Int,
        @Query("dal") dal: String?,
        @Query("al") al: String?,
    ): Call<CeliacLogResponse>

}
