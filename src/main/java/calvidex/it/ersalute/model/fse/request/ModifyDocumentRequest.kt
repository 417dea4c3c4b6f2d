/*
 * Immutable Gson body with a document's archiviato, preferito and codiceVisibilita values,
 * alongside fiscal code, id and origine.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * An unset id serializes as 0.
 */
data class ModifyDocumentRequest(
    @SerializedName("archiviato")
    val archiviato: String = "",
    @SerializedName("codiceVisibilita")
    val codiceVisibilita: String = "",
    @SerializedName("fiscalCode")
    val fiscalCode: String = "",
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("origine")
    val origine: String = "",
    @SerializedName("preferito")
    val preferito: String = ""
)
