/*
 * Sealed root of request states, so a when over its subclasses can be exhaustive.
 */
package calvidex.it.ersalute.network

sealed class NetworkResponse<T>
