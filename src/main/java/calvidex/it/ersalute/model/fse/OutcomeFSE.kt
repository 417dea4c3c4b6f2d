/*
 * Open Gson base for responses, extended by FileDocumentFSE and UserFSE, carrying a success flag,
 * message and flow id plus optional errors, info and warning.
 */
package calvidex.it.ersalute.model.fse

import com.google.gson.annotations.SerializedName

open class OutcomeFSE(
    @SerializedName(value = "errors")
    val errors: List<ErrorFSE>? = null,
    @SerializedName(value = "flowId")
    val flowId: String = "",
    @SerializedName(value = "info")
    val info: String? = null,
    @SerializedName(value = "messaggio")
    val messaggio: String = "",
    @SerializedName(value = "success")
    val success: Boolean = false,
    @SerializedName(value = "warning")
    val warning: String? = null
)
