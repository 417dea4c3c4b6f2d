package calvidex.it.ersalute.model

/**
 * Used as a wrapper for data that is exposed via a LiveData that represents an event.
 */
data class Event<T>(val value: T, private var processed: Boolean = false) {

    /**
     * Mutates in place. Because processed is a constructor property, equals and copy include it.
     */
    fun complete() {
        processed = true
    }

    fun isPending() = !processed
    fun isConsumed() = processed
}
