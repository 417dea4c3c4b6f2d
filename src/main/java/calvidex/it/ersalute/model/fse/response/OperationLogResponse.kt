/*
 * Gson-mapped operation-log response whose payload holds one list of log entries, the results and
 * total counters, and string navigation links. Absent fields keep the declared defaults, such as
 * zero counts, an empty list and null links.
 */
package calvidex.it.ersalute.model.fse.response

import calvidex.it.ersalute.model.fse.OutcomeFSE

import com.google.gson.annotations.SerializedName

data class OperationLogResponse(
    @SerializedName("payload") val payload: Payload = Payload(),
) : OutcomeFSE() {
    data class Payload(
        @SerializedName("links") val links: Links = Links(),
        @SerializedName("request") val request: Any? = null,
        @SerializedName("results") val results: List<Result> = emptyList(),
        @SerializedName("resultsCount") val resultsCount: Int = 0,
        @SerializedName("totalCount") val totalCount: Int = 0,
    ) {
        data class Links(
            @SerializedName("first") val first: String? = null,
            @SerializedName("last") val last: String? = null,
            @SerializedName("next") val next: String? = null,
            @SerializedName("prev") val prev: String? = null,
        )

        data class Result(
            @SerializedName("azione") val azione: String? = null,
            @SerializedName("data") val data: String? = null,
            @SerializedName("id") val id: Int = 0,
            @SerializedName("tipo") val tipo: String? = null,
        )
    }
}
