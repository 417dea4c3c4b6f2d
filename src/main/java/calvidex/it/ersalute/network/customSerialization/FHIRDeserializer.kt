/*
 * Converts a Gson JSON element holding a FHIR resource into a typed HAPI model object, so Gson can
 * fill fields declared as the abstract Resource. It reads "resourceType", picks the matching
 * concrete class and hands the element's JSON text to a new JSON parser from the application-wide
 * FHIR context. Resource types outside the nine handled ones produce an empty OperationOutcome
 * instead of an error.
 */
package calvidex.it.ersalute.network.customSerialization

import calvidex.it.ersalute.ErApplication

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type
import java.util.Locale

import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.DiagnosticOrder
import org.hl7.fhir.instance.model.Encounter
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.OperationOutcome
import org.hl7.fhir.instance.model.Order
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Patient
import org.hl7.fhir.instance.model.Practitioner
import org.hl7.fhir.instance.model.Resource

class FHIRDeserializer : JsonDeserializer<Resource> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Resource {
        val asJsonObject = json?.asJsonObject
        // Lowercasing makes the match ignore case, so "DiagnosticOrder" becomes "diagnosticorder".
        // A missing field leaves type null, which reaches the else branch.
        val type = asJsonObject?.get("resourceType")?.asString?.lowercase(Locale.getDefault())
        return when(type) {
            "operationoutcome" -> {
                // The HAPI parser takes text, so the Gson element is first written back to a JSON
                // string, and each call creates its own parser.
                ErApplication.instance.fhirContext.newJsonParser().parseResource(OperationOutcome::class.java,
                    json.toString())
            }
            "patient" -> {
                ErApplication.instance.fhirContext.newJsonParser().parseResource(Patient::class.java,
                    json.toString())
            }
            "basic" -> {
                ErApplication.instance.fhirContext.newJsonParser().parseResource(Basic::class.java,
                    json.toString())
            }
            "order" -> {
                ErApplication.instance.fhirContext.newJsonParser().parseResource(Order::class.java,
                    json.toString())
            }
            "practitioner" -> {
                ErApplication.instance.fhirContext.newJsonParser().parseResource(Practitioner::class.java,
                    json.toString())
            }
            "diagnosticorder" -> {
                ErApplication.instance.fhirContext.newJsonParser().parseResource(DiagnosticOrder::class.java,
                    json.toString())
            }
            "organization" -> {
                ErApplication.instance.fhirContext.newJsonParser().parseResource(Organization::class.java,
                    json.toString())
            }
            "encounter" -> {
                ErApplication.instance.fhirContext.newJsonParser().parseResource(Encounter::class.java,
                    json.toString())
            }
            "location" -> {
                ErApplication.instance.fhirContext.newJsonParser().parseResource(Location::class.java,
                    json.toString())
            }
            else -> {
                // Returning an empty OperationOutcome keeps the result non-null, so callers must
                // check its content to tell it apart from a real server outcome.
                return OperationOutcome()
            }
        }
    }
}
