/*
 * Describes the JSON body that Gson maps a paged list response into, extending OutcomeFSE with one
 * nested payload. The payload combines paging links, the request parameters as echoed back, one
 * page of results and two counts. Every property is nullable and has a default, so callers must
 * still handle a null value sent explicitly in the JSON.
 */
package calvidex.it.ersalute.model.fse.response

import calvidex.it.ersalute.model.fse.OutcomeFSE
import com.google.gson.annotations.SerializedName
import java.util.Date

data class CeliacLogResponse(
    @SerializedName(value = "payload")
    val payload: Payload? = Payload()
) : OutcomeFSE() {
    /**
     * resultsCount and totalCount are taken as sent; nothing here checks them against
     * results.size.
     */
    data class Payload(
        @SerializedName(value = "links")
        val links: Links? = Links(),
        @SerializedName(value = "request")
        val request: Request? = Request(),
        @SerializedName(value = "results")
        val results: List<Result>? = listOf(),
        @SerializedName(value = "resultsCount")
        val resultsCount: Int? = 0,
        @SerializedName(value = "totalCount")
        val totalCount: Int? = 0
    ) {
        /**
         * A missing link defaults to an empty string, so emptiness rather than null marks no page.
         */
        data class Links(
            @SerializedName(value = "first")
            val first: String? = "",
            @SerializedName(value = "last")
            val last: String? = "",
            @SerializedName(value = "next")
            val next: String? = "",
            @SerializedName(value = "prev")
            val prev: String? = ""
        )

        /**
         * al and dal are typed Date, so Gson must parse them.
         */
        data class Request(
            @SerializedName(value = "al")
            val al: Date? = null,
            @SerializedName(value = "codiceFiscale")
            val codiceFiscale: String? = "",
            @SerializedName(value = "dal")
            val dal: Date? = null,
            @SerializedName(value = "from")
            val from: Int? = 0,
            @SerializedName(value = "to")
            val to: Int? = 0
        )

        /**
         * data is kept as a raw String, unlike the Date fields of Request.
         */
        data class Result(
            @SerializedName(value = "annullata")
            val annullata: Boolean? = false,
            @SerializedName(value = "data")
            val data: String? = "",
            @SerializedName(value = "importo")
            val importo: Double? = 0.0,
            @SerializedName(value = "puntoVendita")
            val puntoVendita: String? = ""
        )
    }
}
