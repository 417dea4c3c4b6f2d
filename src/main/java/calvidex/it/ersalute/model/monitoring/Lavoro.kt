/*
 * Serializable record of four nullable strings mapped by Gson under their own names; codiceRuolo
 * defaults to null, while the other three default to empty strings.
 */
package calvidex.it.ersalute.model.monitoring

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Lavoro(
    @SerializedName("codiceRuolo")
    val codiceRuolo: String? = null,
    @SerializedName("descAltroRuolo")
    val descAltroRuolo: String? = "",
    @SerializedName("cap")
    val cap: String? = "",
    @SerializedName("luogo")
    val luogo: String? = ""
) : Serializable
