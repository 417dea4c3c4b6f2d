/*
 * Builds a SeekBar ranging from 0 to 100 that starts hidden.
 */
package sybeto.view

import android.content.Context
import android.view.View
import android.widget.SeekBar

fun createSeekBarRadius(context: Context): SeekBar {
    val bar = SeekBar(context)
    bar.max = 100
    // INVISIBLE, unlike GONE, still takes up layout space.
    bar.visibility = View.INVISIBLE
    return bar
}
