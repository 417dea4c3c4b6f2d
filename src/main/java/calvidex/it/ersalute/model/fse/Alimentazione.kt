/*
 * Gson model pairing a consent flag with an untyped data payload.
 */
package calvidex.it.ersalute.model.fse

import com.google.gson.annotations.SerializedName

data class Alimentazione (
		@SerializedName("consenso")
		val consenso: Boolean = false,
		@SerializedName("data")
		val data: Any = Any()
)
