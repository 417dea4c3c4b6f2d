/*
 * Serializable pair of nullable flags, IgG and IgM, mapped by Gson under those same names, each
 * defaulting to false.
 */
package calvidex.it.ersalute.model.monitoring

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Esiti(
    @SerializedName("IgG")
    val IgG: Boolean? = false,
    @SerializedName("IgM")
    val IgM: Boolean? = false
) : Serializable
