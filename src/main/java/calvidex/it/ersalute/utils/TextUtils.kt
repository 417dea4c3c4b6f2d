/*
 * Builds "title, break, description" as a single Spannable and gives one part of it a black
 * "roboto-medium" style of the given size: the title in spanText and the description in
 * reverseSpanText.
 */
package calvidex.it.ersalute.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.TextAppearanceSpan

fun spanText(title: String?, description: String?, breakLine: String = "\n", size: Int) : Spannable{
    val newText = "$title$breakLine$description"
    val spannable = SpannableString(newText)
    spannable.setSpan(
        TextAppearanceSpan(
            "roboto-medium",
            Typeface.NORMAL,
            size,
            ColorStateList.valueOf(Color.parseColor("#000000")),
            null
        ), newText.indexOf(title ?: ""), title?.length ?: 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannable
}

fun reverseSpanText(title: String?, description: String?, breakLine: String = "\n", size: Int) : Spannable{
    val newText = "$title$breakLine$description"
    val spannable = SpannableString(newText)
    spannable.setSpan(
        TextAppearanceSpan(
            "roboto-medium",
            Typeface.NORMAL,
            size,
            ColorStateList.valueOf(Color.parseColor("#000000")),
            null
        ), newText.indexOf(description ?: ""), newText.length , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannable
}
