/*
 * Extension functions that render a Date as text in three layouts. Each one formats the day, month
 * and year through separate SimpleDateFormat patterns, using the default locale and time zone,
 * then joins the parts. New formatters are made on every call, so no formatter is shared between
 * threads.
 */
package calvidex.it.ersalute.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The day is zero-padded to two digits, so day 5 gives 05. The month is the locale's short name
 * with its first letter raised by capitalize. The yy pattern keeps only the last two year digits,
 * which appear after an apostrophe.
 */
fun Date.formatToDefaultString(): String {
    val simpleDateFormatDay = SimpleDateFormat("dd", Locale.getDefault())
    val simpleDateFormatMonth = SimpleDateFormat("MMM", Locale.getDefault())
    val simpleDateFormatYear = SimpleDateFormat("yy", Locale.getDefault())

    val dayOfMonth = simpleDateFormatDay.format(this)
    val month = simpleDateFormatMonth.format(this).capitalize()
    val year = simpleDateFormatYear.format(this)

    return "$dayOfMonth $month '$year"
}

fun Date.formatToFullYearString(): String {
    val simpleDateFormatDay = SimpleDateFormat("dd", Locale.getDefault())
    val simpleDateFormatMonth = SimpleDateFormat("MMM", Locale.getDefault())
    val simpleDateFormatYear = SimpleDateFormat("yyyy", Locale.getDefault())

    val dayOfMonth = simpleDateFormatDay.format(this)
    val month = simpleDateFormatMonth.format(this).capitalize()
    val year = simpleDateFormatYear.format(this)

    return "$dayOfMonth $month $year"
}

/**
 * Joins the numeric parts as year-month-day with a padded two-digit month and day, the same order
 * as ISO 8601 calendar dates.
 */
fun Date.formatToDateType(): String {
    val simpleDateFormatDay = SimpleDateFormat("dd", Locale.getDefault())
    val simpleDateFormatMonth = SimpleDateFormat("MM", Locale.getDefault())
    val simpleDateFormatYear = SimpleDateFormat("yyyy", Locale.getDefault())

    val dayOfMonth = simpleDateFormatDay.format(this)
    val month = simpleDateFormatMonth.format(this)
    val year = simpleDateFormatYear.format(this)

    return "$year-$month-$dayOfMonth"
}
