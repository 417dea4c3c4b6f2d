/*
 * Writes a HAPI FHIR resource into Gson output by encoding it to a string with the application's
 * FHIR JSON parser and parsing that string back into a Gson JsonElement, so FHIR encoding rules
 * decide the shape.
 */
package calvidex.it.ersalute.network.customSerialization

import calvidex.it.ersalute.ErApplication

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

import org.hl7.fhir.instance.model.Resource

class FHIRSerializer : JsonSerializer<Resource> {

    override fun serialize(
        src: Resource?,
        typeOfSrc: Type?,
        context: JsonSerializationContext
    ): JsonElement {

        return Gson().fromJson(
            ErApplication.instance.fhirContext.newJsonParser().encodeResourceToString(src), JsonElement::class.java
        )
    }
}
