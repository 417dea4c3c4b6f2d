/*
 * Failure state carrying an Outcome, empty when none is given.
 */
package calvidex.it.ersalute.network

import calvidex.it.ersalute.model.fhir.Outcome

class ErrorNetworkResponse<T>(val commonResponse: Outcome = Outcome()) : NetworkResponse<T>()
