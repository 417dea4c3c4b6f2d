package calvidex.it.ersalute.repository

import retrofit2.Call

/**
 * Subclasses record started calls in calls.
 */
abstract class Repository {
    val calls: MutableList<Call<*>> = ArrayList()

    abstract fun init(vararg values:Any?)
    /**
     * Cancels recorded calls and empties the list.
     */
    fun clearCalls() = calls.forEach { it.cancel() }.also { calls.clear() }
}
