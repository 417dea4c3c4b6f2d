/*
 * Wraps the lambda in a new debounced listener that replaces the view's current click listener.
 */
package calvidex.it.ersalute.utils

import android.view.View

fun View.setOnSingleClickListener(onClickListener: (View) -> Unit) {
    setOnClickListener(object : OnSingleClickListener() {
        override fun onSingleClick(v: View) {
            onClickListener(v)
        }
    })
}
