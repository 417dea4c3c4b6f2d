/*
 * Gson body of notification choices for one fiscal code.
 */
package calvidex.it.ersalute.model.fse.request

import com.google.gson.annotations.SerializedName

/**
 * Both properties are nullable; Gson skips nulls by default, so a null value omits its key.
 */
data class ModifyNotificationsRequest(
    @SerializedName("codiceFiscale")
    var fiscalCode: String? = "",
    @SerializedName("notifiche")
    var notifiche: MutableList<Notifiche>? = ArrayList()
)
{
    /**
     * Pairs a notification code and channel with a selection flag.
     */
    data class Notifiche(
        @SerializedName("codiceNotifica")
        var codiceNotifica: String? = "",
        @SerializedName("selezionato")
        var selezionato: Boolean? = false,
        @SerializedName("tipoCanale")
        var tipoCanale: String? = ""
    )
}
