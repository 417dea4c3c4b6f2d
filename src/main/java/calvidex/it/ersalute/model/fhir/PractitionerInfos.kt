package calvidex.it.ersalute.model.fhir

import org.hl7.fhir.instance.model.Practitioner

/**
 * Pairs a practitioner with its service list and a selection flag.
 */
data class PractitionerInfos(
    var medico: Practitioner? = null,
    var listaPrestazioni: List<ServiceInfos>? = null,
    var selected: Boolean = false
)
