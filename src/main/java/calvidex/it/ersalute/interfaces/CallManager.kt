/*
 * Single-method contract; each implementer decides what clear() resets.
 */
package calvidex.it.ersalute.interfaces

interface CallManager {
    fun clear()
}
