package calvidex.it.ersalute.repository

import calvidex.it.ersalute.model.fse.OutcomeFSE

/**
 * FSE response of a call that returns no payload: only the common outcome fields.
 */
class NoDataResponse : OutcomeFSE()
