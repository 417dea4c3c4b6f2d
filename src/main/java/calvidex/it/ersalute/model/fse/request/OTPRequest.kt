/*
 * Immutable Gson body sending a fiscal code, key and one-time password, each defaulting to an
 * empty string.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

data class OTPRequest(
    @SerializedName("fiscalCode")
    val fiscalCode: String = "",
    @SerializedName("key")
    val key: String = "",//codice univoco
    @SerializedName("otp")
    val otp: String = ""// otp inserito dall'utente
)
