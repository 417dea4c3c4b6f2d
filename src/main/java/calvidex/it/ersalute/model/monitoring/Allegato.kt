/*
 * Gson-mapped, Serializable attachment with a MIME type, metadata and a string value.
 */
package calvidex.it.ersalute.model.monitoring

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so a bare Allegato() gives "image/jpeg" with an empty value.
 */
data class Allegato (

		@SerializedName("mimetype")
		val mimetype: String? = "image/jpeg",

		@SerializedName("metadata")
		val metadata: String? = null,

		@SerializedName("value")
		val value: String? = ""

) : Serializable
