/*
 * Maps a login response: the OutcomeFSE fields plus a UserFSE payload, which has no default.
 */
package calvidex.it.ersalute.model.fse.response

import calvidex.it.ersalute.model.fse.OutcomeFSE
import calvidex.it.ersalute.model.fse.UserFSE
import com.google.gson.annotations.SerializedName

data class LoginFSEResponse(
    @SerializedName(value = "payload")
    val payload: UserFSE?
) : OutcomeFSE()
