/*
 * Extends the shared upload payload with ambulatorio and finevalidita fields.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * Uses the same finevalidita key as UploadAltroRequest.
 */
data class UploadVaccinazioneRequest(
        @SerializedName("ambulatorio") var ambulatorio: String? = "",
        @SerializedName("finevalidita") var finevalidita: String? = ""
): UploadDocumentRequest()
