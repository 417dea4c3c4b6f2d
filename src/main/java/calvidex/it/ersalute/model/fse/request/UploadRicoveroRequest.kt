/*
 * Extends the shared upload payload with ambulatorio, medico and repartoDimissione fields.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * These nullable fields default to empty strings, so they are set unless a caller passes null.
 */
data class UploadRicoveroRequest(
        @SerializedName("ambulatorio") var ambulatorio: String? = "",
        @SerializedName("medico") var medico: String? = "",
        @SerializedName("repartoDimissione") var repartoDimissione: String? = ""
): UploadDocumentRequest()
