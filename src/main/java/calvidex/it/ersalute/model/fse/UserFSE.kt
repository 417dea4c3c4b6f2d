/*
 * Gson model of a user profile response that extends the common outcome and turns its registration
 * and consent flags into a single UseCase.
 */
package calvidex.it.ersalute.model.fse

import com.google.gson.annotations.SerializedName

data class UserFSE(
    @SerializedName(value = "registratoFSE") private val registratoFSE: Boolean = false,
    @SerializedName(value = "alimentazione") val alimentazione: Alimentazione? = null,
    @SerializedName(value = "cellulare") val cellulare: String = "",
    @SerializedName(value = "cellulareValido") val cellulareValido: Boolean = false,
    @SerializedName(value = "codiceFiscale") val codiceFiscale: String = "",
    @SerializedName(value = "email") val email: String = "",
    @SerializedName(value = "mailValido") val mailValido: Boolean = false,
    @SerializedName(value = "consensiMancanti") val consensiMancanti: Boolean? = false
) : OutcomeFSE() {

    /**
     * Registration is checked first, so an unregistered user is NOT_REGISTERED even when consents
     * are missing; a null consensiMancanti is not treated as missing and gives SUCCESS.
     */
    val useCase: UseCase
        get() = when {
            !registratoFSE -> UseCase.NOT_REGISTERED
            consensiMancanti == true -> UseCase.CONSENT_NOT_SET
            else -> UseCase.SUCCESS
        }

    /**
     * The useCase getter yields only NOT_REGISTERED, CONSENT_NOT_SET or SUCCESS.
     */
    enum class UseCase {
        NOT_REGISTERED,
        NOT_VALID_MAIL,
        CONSENT_NOT_SET,
        CONSENT_NOT_GIVEN,
        SUCCESS
    }
}
