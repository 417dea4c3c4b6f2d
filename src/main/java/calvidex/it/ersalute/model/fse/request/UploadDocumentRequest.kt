/*
 * Defines the fields every upload payload shares, and each subclass adds its own keys on top.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * Subclasses call this constructor with no arguments, so these fields start empty and are filled
 * later through their setters.
 */
open class UploadDocumentRequest (
    @SerializedName("codiceFiscale") var codiceFiscale: String = "",
    @SerializedName("file") var file: String = "",
    @SerializedName("nomeFile") var nomeFile: String = "",
    @SerializedName("descrizione") var descrizione: String = "",
    @SerializedName("codiceTipoDocumento") var codiceTipoDocumento: String = "",
    @SerializedName("data") var data: String = "",
    @SerializedName("azienda") var azienda: String = "",
    @SerializedName("note") var note: String = ""
)
