// Stand-in for the QuickPermissions-Kotlin library (com.livinglifetechway.quickpermissions_kotlin),
// which no registry serves. Only runWithPermissions, in the form utils/FileUtils.kt calls it.
package com.livinglifetechway.quickpermissions_kotlin

import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runs callback when every permission is granted; otherwise requests them and does not run it.
 */
fun Activity.runWithPermissions(vararg permissions: String, callback: () -> Unit) {
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        callback()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 0)
    }
}
