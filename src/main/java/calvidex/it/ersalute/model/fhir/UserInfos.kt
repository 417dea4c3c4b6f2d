package calvidex.it.ersalute.model.fhir

import calvidex.it.ersalute.model.fse.response.ProfileResponse
import org.hl7.fhir.instance.model.ContactPoint
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Patient

data class UserInfos(
    var userFHIR: Patient?                   = null,
    var userFSE: ProfileResponse.Payload?    = null,
    var assistiti: List<Patient>?            = null,
    var master: Patient?                     = null
) {
    /**
     * Only the identifier under this system counts; if none is present the result is empty.
     */
    fun getUserId(): String = userFHIR?.identifier?.firstOrNull { it.system == "http://mef.gov.it/cf" } ?.value ?: String()
    fun getUserName(): String = "${userFHIR?.name?.first()?.given?.first()?.valueNotNull.orEmpty()}"
    fun getUserFullName(): String = "${userFHIR?.name?.first()?.given?.first()?.valueNotNull.orEmpty()} ${userFHIR?.name?.first()?.family?.first()?.valueNotNull.orEmpty()}"
    /**
     * Needs a non-empty given and family name, because first() throws on an empty string; given
     * "Luca" and family "Neri" give "LN".
     */
    fun getUserInitials(): String = "${userFHIR?.name?.first()?.given?.first()?.valueNotNull.orEmpty().first()}${userFHIR?.name?.first()?.family?.first()?.valueNotNull.orEmpty().first()}"
    fun getAuslAssistenza(): String {
        // The care provider is looked up among the contained resources by its reference
        val reference = userFHIR?.careProvider?.firstOrNull()?.reference
        // The first contained resource whose id contains the reference wins; without a reference,
        // or if it is not an Organization, the result is empty.
        return (userFHIR?.contained?.firstOrNull { reference != null && it.id.contains(reference) } as? Organization).run {
            this?.identifier?.firstOrNull()?.value.orEmpty()
        }
    }
    fun getUserMail(): String = userFHIR?.telecom?.firstOrNull { it.system == ContactPoint.ContactPointSystem.EMAIL }?.value.orEmpty()
    fun getUserPhone(): String = userFHIR?.telecom?.firstOrNull { it.system == ContactPoint.ContactPointSystem.PHONE }?.value.orEmpty()
}
