package calvidex.it.ersalute.utils

import android.content.res.Resources
import android.util.DisplayMetrics
import java.util.Locale

// Method to convert number to dp
fun Number.toDp(displayMetrics: DisplayMetrics? = null) = toFloat() / (displayMetrics
    ?: Resources.getSystem().displayMetrics).density

// Method to convert to px
fun Number.toPx(displayMetrics: DisplayMetrics? = null) = toFloat() * (displayMetrics
    ?: Resources.getSystem().displayMetrics).density



/**
 * Italian grouping and one decimal: 1234.56 becomes "1.234,6".
 */
fun Double.formatToString() = String.format(Locale.ITALIAN, "%,.1f", this)
