package calvidex.it.ersalute.utils

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context

/**
 * Receiver forms of the helpers in AccountUtils.kt; they live in their own file because they have
 * the same JVM signatures as the plain forms.
 */
fun Context.getAccountData(key: String): String? = getAccountData(this, key)

fun Context.setData(key: String, value: String?) = setData(this, key, value)

/**
 * Removes the account with all its data, then calls onDone on the main thread. Without an account
 * onDone runs at once.
 */
fun Activity.removeAccount(onDone: () -> Unit) {
    val account = getAccount(this)
    if (account == null) {
        onDone()
        return
    }
    AccountManager.get(this).removeAccount(account, this, { onDone() }, null)
}
