/*
 * Reads and writes boolean flags in the app-wide private preferences file MyPref. Writes use
 * apply, so they are saved asynchronously, and missing keys read as false.
 */
package calvidex.it.ersalute.utils

import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.getSharedPreferences(): SharedPreferences {
    val PRIVATE_MODE = 0
    val PREF_NAME = "MyPref"
    return applicationContext.getSharedPreferences(
        PREF_NAME, PRIVATE_MODE
    )
}

fun SharedPreferences.editPreferences(value:Boolean, key:String) {
    val editor = this.edit()
    editor.putBoolean(key, value)
    editor.apply()
}

fun SharedPreferences.getPreferences(key:String) : Boolean {
    return this.getBoolean(key, false);
}

fun SharedPreferences.removePreferences(key:String) {
    val editor = this.edit()
    editor.remove(key)
    editor.apply()
}

/**
 * The key is not used, and every entry in the file is removed.
 */
fun SharedPreferences.clearPreferences(key:String) {
    val editor = this.edit()
    editor.clear()
    editor.apply()
}
