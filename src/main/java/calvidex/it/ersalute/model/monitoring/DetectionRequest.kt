/*
 * Gson-mapped request body that combines an Assistito, a Sintomi block, lists of date strings and
 * Risultato entries, with versione and motivazione preset.
 */
package calvidex.it.ersalute.model.monitoring

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Assistito and sintomi have no defaults and must be passed; the list fields default to empty
 * lists, while sintomiUltimoMese defaults to null.
 */
data class DetectionRequest (

		@SerializedName("versione")
		val versione: String? = "1.0",

		@SerializedName("motivazione")
		val motivazione: String? = "COVID-19",

		@SerializedName("assistito")
		val assistito: Assistito?,

		@SerializedName("dateEsposizioni")
		val dateEsposizioni: List<String>? = emptyList(),

		@SerializedName("dateFamiliareSintomi")
		val dateFamiliareSintomi: List<String>? = emptyList(),

		@SerializedName("sintomi")
		val sintomi: Sintomi?,

		@SerializedName("sintomiUltimoMese")
		val sintomiUltimoMese: Boolean? = null,

		@SerializedName("risultati")
		val risultati: List<Risultato>? = emptyList()
) : Serializable
