/*
 * Gson body of four consent flags, all false by default, plus the fiscal code.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * Open so a subclass can add fields; fiscalCode goes out as codiceFiscale.
 */
open class ModifyConsentRequest(
    @SerializedName("alimentazione")
    var alimentazione: Boolean = false,
    @SerializedName("consegnaFSE")
    var consegnaFSE: Boolean = false,
    @SerializedName("consultazione")
    var consultazione: Boolean = false,
    @SerializedName("codiceFiscale")
    var fiscalCode: String = "",
    @SerializedName("recuperoStorico")
    var recuperoStorico: Boolean = false
)
