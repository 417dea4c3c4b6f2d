/*
 * Consent body extended with a nullable codiceVisibilita.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * Generated equals and toString ignore the inherited consent fields.
 */
data class ModifyConsentWithVisibilityRequest(
    @SerializedName("codiceVisibilita")
    var codiceVisibilita: String? = "",
) : ModifyConsentRequest()
