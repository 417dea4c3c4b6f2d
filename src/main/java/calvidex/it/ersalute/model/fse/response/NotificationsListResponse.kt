/*
 * Gson-mapped response that carries a list of notification entries, each pairing a notification
 * code and description with the channels it can use and the selectable and modifiable flags of
 * each channel. Every property has a default, so each class gets a no-argument constructor and
 * fields missing from the JSON keep these defaults.
 */
package calvidex.it.ersalute.model.fse.response

import com.google.gson.annotations.SerializedName

data class NotificationsListResponse(
    @SerializedName("payload") val payload: Payload = Payload(),
) {
    data class Payload(
        @SerializedName("results") val results: List<Result> = emptyList(),
        @SerializedName("resultsCount") val resultsCount: Int = 0,
    ) {
        data class Result(
            @SerializedName("canali") val canali: List<Canali>? = emptyList(),
            @SerializedName("notifica") val notifica: Notifica? = Notifica(),
        ) {
            data class Canali(
                @SerializedName("modificabile") val modificabile: Boolean = false,
                @SerializedName("selezionato") val selezionato: Boolean = false,
                @SerializedName("tipo") val tipo: String = "",
            )

            data class Notifica(
                @SerializedName("codice") val codice: String = "",
                @SerializedName("descrizione") val descrizione: String = "",
            )
        }
    }
}
