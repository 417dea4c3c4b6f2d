/*
 * Six nullable boolean flags that Gson maps to JSON keys of the same names; each defaults to
 * false, and the class is Serializable so it can be passed whole.
 */
package calvidex.it.ersalute.model.monitoring

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Sintomi(
    @SerializedName("T")
    val T: Boolean? = false,
    @SerializedName("F")
    val F: Boolean? = false,
    @SerializedName("D1")
    val D1: Boolean? = false,
    @SerializedName("D2")
    val D2: Boolean? = false,
    @SerializedName("AO")
    val AO: Boolean? = false,
    @SerializedName("PP")
    val PP: Boolean? = false,
    ):
    Serializable
