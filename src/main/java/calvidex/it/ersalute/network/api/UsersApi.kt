/*
 * Declares the Retrofit calls for login, patient reservations, orders, assisted users and patient
 * details. The paths are relative to the base URL, and most of them are built around the fiscal
 * code in the path. Several calls come in forms with and without the X-Auth header, and every
 * response is parsed into FHIRBundle.
 */
package calvidex.it.ersalute.network.api

import calvidex.it.ersalute.model.fhir.FHIRBundle
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UsersApi {


    /**
     * Sends the credentials as form fields instead of JSON and needs no token beforehand.
     */
    @FormUrlEncoded
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("login")
    fun loginTemp(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Field("username") username: String,
        @Field("password") password: String,
    ): Call<FHIRBundle>

    /**
     * Each entry of regimiErogazione becomes its own query parameter; the two nullable filters are
     * dropped when null.
     */
    @GET("assistiti/{fiscalCode}/prenotazioni")
    fun getReservations(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Path("fiscalCode") fiscalCode: String,
        @Query("regimiErogazione") regimiErogazione: List<String>,
        @Query("codicePrenotazioneAziendale") codicePrenotazioneAziendale: String?,
        @Query("codiceAzienda") codiceAzienda: String?,
    ): Call<FHIRBundle>

    /**
     * This overload sends no X-Auth header and requires both the reservation code and the company
     * code to be non-null.
     */
    @GET("assistiti/{fiscalCode}/prenotazioni")
    fun getReservations(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Path("fiscalCode") fiscalCode: String,
        @Query("regimiErogazione") regimiErogazione: List<String>,
        @Query("codicePrenotazioneAziendale") codicePrenotazioneAziendale: String,
        @Query("codiceAzienda") codiceAzienda: String,
    ): Call<FHIRBundle>

    /**
     * maxResult is sent as given, without a bound on the client side.
     */
    @GET("assistiti/{fiscalCode}/impegnative")
    fun getOrders(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Path("fiscalCode") fiscalCode: String,
        @Query("maxResult") maxResult: Int
    ): Call<FHIRBundle>

    /**
     * Sends no X-Auth header; orderNumber fills the numeroRicetta path segment.
     */
    @GET("assistiti/{fiscalCode}/impegnative/{numeroRicetta}")
    fun getOrdersDetail(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String, 
        @Path("fiscalCode") fiscalCode: String,
        @Path ("numeroRicetta") orderNumber: String
    ): Call<FHIRBundle>

    /**
     * gradoDettaglio is passed through as an integer; any meaning it has is decided by the server.
     */
    @GET("utenti/{fiscalCode}/tutelati")
    fun assistedUsers(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Path("fiscalCode") fiscalCode: String,
        @Query("gradoDettaglio") gradoDettaglio: Int
    ): Call<FHIRBundle>

    @GET("assistiti/{fiscalCode}")
    fun getUser(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Path("fiscalCode") fiscalCode: String,
    ): Call<FHIRBundle>


}
