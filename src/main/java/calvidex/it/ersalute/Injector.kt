/*
 * Static shortcut to the graph; usable only after Application.onCreate has run.
 */
package calvidex.it.ersalute

class Injector private constructor() {
    companion object {
        fun get() = ErApplication.instance.component
    }
}
