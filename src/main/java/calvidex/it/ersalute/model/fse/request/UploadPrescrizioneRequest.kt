/*
 * Extends the shared upload payload with prestazioni, ambulatorio and medico fields.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equals, copy and toString cover only these three fields, not the inherited
 * ones.
 */
data class UploadPrescrizioneRequest(
        @SerializedName("prestazioni") var prestazioni: String? = "",
        @SerializedName("ambulatorio") var ambulatorio: String? = "",
        @SerializedName("medico") var medico: String? = ""
    ): UploadDocumentRequest()
