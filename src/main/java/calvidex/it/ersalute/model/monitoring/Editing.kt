package calvidex.it.ersalute.model.monitoring

/**
 * Wraps a value together with a flag telling whether it has already been processed.
 */
data class Editing<T>(
    val value: T,
    private var processed: Boolean = false
) {

    /**
     * The flag only ever moves to processed; nothing in this class resets it.
     */
    fun complete() {
        this.processed = true
    }

    fun isPending(): Boolean {
        return !this.processed
    }

    fun isConsumed(): Boolean {
        return this.processed
    }
}
