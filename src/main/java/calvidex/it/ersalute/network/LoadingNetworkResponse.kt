/*
 * In-progress state, optionally carrying a value, null by default.
 */
package calvidex.it.ersalute.network

class LoadingNetworkResponse<T>(val value:T? = null):NetworkResponse<T>()
