/*
 * Lets Gson turn a polymorphic document result into one of three concrete classes, chosen by the
 * JSON "objectType" field. The element is written back to text and parsed by a fresh Gson instance
 * that has no custom adapters, so parsing the subclass does not re-enter this deserializer.
 */
package calvidex.it.ersalute.network.customSerialization

import calvidex.it.ersalute.model.fse.response.DocumentFSEResponse

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class DocumentDeserializer : JsonDeserializer<DocumentFSEResponse.Payload.Result> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): DocumentFSEResponse.Payload.Result {
        val asJsonObject = json?.asJsonObject
        val type = asJsonObject?.get("objectType")?.asString
        // Matching is exact and case-sensitive, and any other or missing value falls through to
        // ResultPrestazioniStringhe.
        return when(type) {
            "librettoSanitario" -> {
                Gson().fromJson(asJsonObject.toString(), DocumentFSEResponse.ResultLibretto::class.java)
            }
            "prescrizioneSpecialistica" -> {
                Gson().fromJson(asJsonObject.toString(), DocumentFSEResponse.ResultPrestazioniLista::class.java)
            }
            else -> {
                Gson().fromJson(asJsonObject.toString(), DocumentFSEResponse.ResultPrestazioniStringhe::class.java)
            }
        }
    }
}
