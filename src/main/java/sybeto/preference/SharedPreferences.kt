package sybeto.preference

import android.content.Context

/**
 * String values kept in the app's private preferences file.
 */
fun Context.getStringPreference(key: String, default: String?): String? =
    getSharedPreferences(packageName, Context.MODE_PRIVATE).getString(key, default)

fun Context.setStringPreference(key: String, value: String?) {
    getSharedPreferences(packageName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
}
