/*
 * Describes the JSON body that Gson maps a menu filter response into: the OutcomeFSE fields plus a
 * payload holding a list of entries and a count.
 */
package calvidex.it.ersalute.model.fse.response

import calvidex.it.ersalute.model.fse.OutcomeFSE
import com.google.gson.annotations.SerializedName

data class DocumentMenuFilterResponse(
    @SerializedName(value = "payload")
    val payload: Payload? = Payload()
) : OutcomeFSE() {
    data class Payload(
        @SerializedName(value = "results")
        val results: List<Result>? = listOf(),
        @SerializedName(value = "resultsCount")
        val resultsCount: Int? = 0
    ) {
        /**
         * id and parentId both default to empty, so an absent parentId looks the same as an empty
         * one.
         */
        data class Result(
            @SerializedName(value = "count")
            val count: Int? = 0,
            @SerializedName(value = "descrizione")
            val descrizione: String? = "",
            @SerializedName(value = "funzioneVeloce")
            val funzioneVeloce: Boolean? = false,
            @SerializedName(value = "id")
            val id: String? = "",
            @SerializedName(value = "link")
            val link: String? = "",
            @SerializedName(value = "parentId")
            val parentId: String? = ""
        )
    }
}
