/*
 * Holds a UserFSE, a FHIR Patient and a header string as nullable, mutable fields that start as
 * null.
 */
package calvidex.it.ersalute.model.fhir

import calvidex.it.ersalute.model.fse.UserFSE

import org.hl7.fhir.instance.model.Patient

data class LoginInfos (
    var response: UserFSE? = null,
    var testResponse: Patient? = null,
    var header: String? = null
)
