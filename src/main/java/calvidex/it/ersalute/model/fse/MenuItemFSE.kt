/*
 * Gson model of one menu entry, typed as a resource, where parentId is nullable and the other
 * fields default to empty or false.
 */
package calvidex.it.ersalute.model.fse

import com.google.gson.annotations.SerializedName

data class MenuItemFSE(
    @SerializedName(value = "descrizione")
    val descrizione: String = "",
    @SerializedName(value = "funzioneVeloce")
    val funzioneVeloce: Boolean = false,
    @SerializedName(value = "id")
    val id: String = "",
    @SerializedName(value = "parentId")
    val parentId: String? = null
) : ResourceFSE()
