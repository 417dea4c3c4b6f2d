/*
 * Contract for handling a back press, returning a nullable Boolean.
 */
package calvidex.it.ersalute.interfaces

interface BackListener {
    fun onBackPressed() : Boolean?
}
