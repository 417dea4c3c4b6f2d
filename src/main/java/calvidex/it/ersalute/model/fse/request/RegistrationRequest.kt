/*
 * Holds a registration payload that Gson turns into JSON under the keys named in each annotation.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * The property fiscalCode is written under the key codiceFiscale, and consenso defaults to true.
 */
data class RegistrationRequest(
    @SerializedName("auslAssistenza") val auslAssistenza: String? = null,
    @SerializedName("cellulare") val cellulare: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("codiceFiscale") val fiscalCode: String = "",
    @SerializedName("consensoTrattamentoDati") val consenso: Boolean = true
)
