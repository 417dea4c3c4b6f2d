/*
 * Gson model of a file response that adds a payload to the common outcome fields.
 */
package calvidex.it.ersalute.model.fse

import com.google.gson.annotations.SerializedName

data class FileDocumentFSE(
    @SerializedName(value = "payload")
    val payload: Payload = Payload()
) : OutcomeFSE() {
    /**
     * Holds the file content as a string, its filename and a nullable content type.
     */
    data class Payload(
        @SerializedName(value = "bytes")
        val bytes: String = "",
        @SerializedName(value = "filename")
        val filename: String = "",
        @SerializedName(value = "contentType")
        val contentType: String? = ""
    )
}
