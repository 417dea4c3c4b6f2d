/*
 * Gson-mapped shape of an operation outcome: issues that carry a code, a severity and coded
 * details, each defaulting to empty values or "error".
 */
package calvidex.it.ersalute.model.fhir

import com.google.gson.annotations.SerializedName

/**
 * Code has no serialized-name annotation and, unlike the other fields, can be reassigned.
 */
open class Outcome(@SerializedName( value = "issue") val issue: List<Issue> = listOf(),
                        @SerializedName( value = "resourceType") val resourceType: String? = "OperationOutcome",
                        var code: String? = null) {

    data class Issue (@SerializedName( value = "code") val code: String = "", @SerializedName( value = "details") val details: Details = Details(), @SerializedName( value = "severity") val severity: String = "error") {

        data class Details ( @SerializedName( value = "coding") val coding: List<Coding> = listOf()) {

            data class Coding ( @SerializedName( value = "code") val code: String = "", @SerializedName( value = "display") val display: String = "")
        }
    }
}
