/*
 * Declares the Retrofit calls for organisations and their doctors, with FHIRBundle as the payload.
 * The paths are relative, so they resolve against the Retrofit base URL. Both searches POST a
 * bundle to the same aziende path and differ only in whether an X-Auth token is sent.
 */
package calvidex.it.ersalute.network.api

import calvidex.it.ersalute.model.fhir.FHIRBundle
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface OrganizationApi {

    @Headers("Content-Type: application/json")
    @POST("aziende")
    fun searchOrganizations(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Body getCompaniesRequest: FHIRBundle,
    ): Call<FHIRBundle>

    /**
     * This overload is chosen when the caller has a token; the request is otherwise identical to
     * the one above.
     */
    @Headers("Content-Type: application/json")
    @POST("aziende")
    fun searchOrganizations(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Body getCompaniesRequest: FHIRBundle,
    ): Call<FHIRBundle>


    /**
     * azienda fills the path segment; nome is left out of the query when null, while cognome is
     * always sent.
     */
    @GET("aziende/{azienda}/medici")
    fun getDoctors(
        @Header("X-App-Id") appId: String,
        @Header("X-App-Version") appVersion: String,
        @Header("X-Auth") authorization: String,
        @Path("azienda") azienda: String,
        @Query("cognome") cognome: String,
        @Query("nome") nome: String?,
    ): Call<FHIRBundle>

}
