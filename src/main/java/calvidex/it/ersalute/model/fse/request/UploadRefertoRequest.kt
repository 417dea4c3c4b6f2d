/*
 * Extends the shared upload payload with prestazioni, ambulatorio and medico fields.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * When Gson serializes this class, it also writes the inherited base fields.
 */
data class UploadRefertoRequest(
        @SerializedName("prestazioni") var prestazioni: String? = "",
        @SerializedName("ambulatorio") var ambulatorio: String? = "",
        @SerializedName("medico") var medico: String? = ""
    ): UploadDocumentRequest()
