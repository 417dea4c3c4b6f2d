/*
 * Gson body carrying fiscal code, id and origine; each field defaults to an empty string.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

data class DeleteDocumentRequest(
    @SerializedName("codiceFiscale")
    var codiceFiscale: String = "",
    @SerializedName("id")
    var id: String = "",
    @SerializedName("origine")
    var origine: String = ""
)
