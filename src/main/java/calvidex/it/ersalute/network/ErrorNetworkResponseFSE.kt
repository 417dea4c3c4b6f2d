/*
 * Failure state carrying an OutcomeFSE, empty when none is given.
 */
package calvidex.it.ersalute.network

import calvidex.it.ersalute.model.fse.OutcomeFSE

class ErrorNetworkResponseFSE<T>(val commonResponse: OutcomeFSE = OutcomeFSE()) : NetworkResponse<T>()
