/*
 * Gson model of a code with an optional description, usable wherever a ResourceFSE is expected.
 */
package calvidex.it.ersalute.model.fse

import com.google.gson.annotations.SerializedName

data class AuslAssistenzaFSE (@SerializedName("codice")
                              val codice: String = "",

                              @SerializedName("descrizione")
                              val descrizione: String? = null) : ResourceFSE()
