/*
 * Gson-mapped, Serializable record of a time and a date split into separate day, month and year
 * strings, tied to a codice_fiscale.
 */
package calvidex.it.ersalute.model.monitoring

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to an empty string; the JSON key codice_fiscale is snake_case, unlike
 * Assistito's codiceFiscale.
 */
data class Detection (
        @SerializedName("ora")
        val ora: String? = "",
        @SerializedName("day")
        val day: String? = "",
        @SerializedName("month")
        val month: String? = "",
        @SerializedName("year")
        val year: String? = "",
        @SerializedName("codice_fiscale")
        val codice_fiscale: String? = ""
) : Serializable
