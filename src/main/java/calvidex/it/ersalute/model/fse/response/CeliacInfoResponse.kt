/*
 * Gson reads a nullable payload with two Double credit amounts and a codice string; absent keys
 * keep 0.0 or empty.
 */
package calvidex.it.ersalute.model.fse.response

import calvidex.it.ersalute.model.fse.OutcomeFSE

import com.google.gson.annotations.SerializedName

data class CeliacInfoResponse(

    @SerializedName("payload")
    val payload: Payload? = Payload()
):OutcomeFSE() {

    /**
     * Fields are nullable vars, so an explicit JSON null still lands here as null.
     */
    data class Payload(

        @SerializedName("creditoDisponibile")
        var creditoDisponibile: Double? = 0.0,

        @SerializedName("creditoDisponibileMeseCorrente")
        var creditoDisponibileMeseCorrente: Double? = 0.0,

        @SerializedName("codice")
        var codice: String? = "",

    )
}
