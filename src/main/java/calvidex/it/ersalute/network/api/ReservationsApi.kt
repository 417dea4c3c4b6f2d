/*
 * Declares the Retrofit booking calls: looking up services, searching availability, and creating,
 * changing, cancelling and fetching reservations. The paths are relative to the base URL and the
 * payloads are FHIRBundle. getServices sends no X-Auth token, and the nullable parameters are
 * dropped from the request when null.
 */
package calvidex.it.ersalute.network.api

import calvidex.it.ersalute.model.fhir.FHIRBundle
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ReservationsApi {

    /**
     * regime fills the path; each of the four filters is omitted from the query when null, so a
     * call with all of them null lists every service of that regime.
     */
    @GET("prestazioni/{regime}")
    fun getServices(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Path("regime") regime: String,
        @Query("descrizione") descrizione: String?,
        @Query("codicePrestazionePrenotata") codicePrestazionePrenotata: String?,
        @Query("tipoModPrescr") tipoModPrescr: String?,
        @Query("codiceAzienda") codiceAzienda: String?,
    ): Call<FHIRBundle>

    @POST("disponibilita")
    fun searchAvailability(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body get: FHIRBundle
    ): Call<FHIRBundle>

    /**
     * The reservation code in the path selects the booking, and the bundle body carries the
     * change.
     */
    @PUT("prenotazioni/{codicePrenotazione}")
    @Headers("Content-Type: application/json")
    fun changeReservations(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Path("codicePrenotazione") codicePrenotazione: String,
        @Body put: FHIRBundle
    ): Call<FHIRBundle>

    /**
     * authorization is nullable, and Retrofit sends no X-Auth header when it is null; email
     * defaults to null and is then omitted from the query.
     */
    @DELETE("prenotazioni/{codicePrenotazione}")
    @Headers("Content-Type: application/json")
    fun cancelReservation(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String?,
        @Path("codicePrenotazione") codicePrenotazione: String,
        @Query("codiceFiscale") codiceFiscale: String,
        @Query("codiceAzienda") codiceAzienda: String,
        @Query("canale") canale: String,
        @Query("email") email: String? = null
    ): Call<FHIRBundle>

    /**
     * ricette is a list that Retrofit sends as one repeated query parameter per element; when it
     * is null, no parameter is sent.
     */
    @GET("prenotazioni/{codicePrenotazione}")
    @Headers("Content-Type: application/pdf")
    fun getReservationDocument(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Path("codicePrenotazione") codicePrenotazione: String,
        @Query("richiesta") richiesta: String?,
        @Query("codiceFiscale") codiceFiscale: String,
        @Query("ricette") ricette: List<String>?,
        @Query("canale") canale: String,
        @Query("allegato") allegato: Int,
    ): Call<FHIRBundle>

    @Headers("Content-Type: application/json")
    @POST("prenotazioni")
    fun makeReservation(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body post: FHIRBundle
    ): Call<FHIRBundle>
}
