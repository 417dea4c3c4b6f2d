/*
 * Adds a finevalidita string to the shared upload payload.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

data class UploadAltroRequest(
        @SerializedName("finevalidita") var finevalidita: String? = ""): UploadDocumentRequest()
