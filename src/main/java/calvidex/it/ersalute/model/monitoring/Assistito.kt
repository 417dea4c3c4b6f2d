/*
 * Gson-mapped, Serializable record of four identifying strings plus a nested Lavoro, used as the
 * assistito field of DetectionRequest.
 */
package calvidex.it.ersalute.model.monitoring

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Lavoro has no default, so every constructor call must pass it, even as null.
 */
data class Assistito (

		@SerializedName("codiceFiscale")
		val codiceFiscale: String? = "",

		@SerializedName("numeroTelefono")
		val numeroTelefono: String? = "",

		@SerializedName("tesseraSanitaria")
		val tesseraSanitaria: String? = "",

		@SerializedName("codiceAsl")
		val codiceAsl: String? = "",

		@SerializedName("lavoro")
		val lavoro: Lavoro?
) : Serializable
