/*
 * Holds an error that Gson decodes from the code, level, messaggio and retry keys, typed as a
 * ResourceFSE.
 */
package calvidex.it.ersalute.model.fse

import com.google.gson.annotations.SerializedName

data class ErrorFSE(
   @SerializedName("code")
   var code:String = "",

   @SerializedName("level")
   val level:String = "",

   @SerializedName("messaggio")
   val messaggio:String = "",

   @SerializedName("retry")
   val retry:Boolean = false
): ResourceFSE()
