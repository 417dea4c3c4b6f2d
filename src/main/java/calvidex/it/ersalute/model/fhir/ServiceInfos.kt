/*
 * Pairs an optional CodeableConcept with a selection flag that starts false.
 */
package calvidex.it.ersalute.model.fhir

import org.hl7.fhir.instance.model.CodeableConcept

data class ServiceInfos(
    var prestazione: CodeableConcept? = null,
    var selected: Boolean = false
)
