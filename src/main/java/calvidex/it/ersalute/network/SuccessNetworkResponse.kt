package calvidex.it.ersalute.network

/**
 * Rappresenta la risposta quando è andato tutto a buon fine.
 * @property value è la risposta alla richiesta fatta, come [NetworkResponse] di successo
 */
class SuccessNetworkResponse<T>(val value: T): NetworkResponse<T>()
