package calvidex.it.ersalute.utils

import calvidex.it.ersalute.model.AUTHORIZATION
import calvidex.it.ersalute.model.FISCALCODE
import calvidex.it.ersalute.model.UID_EXPIRATION
import calvidex.it.ersalute.model.USERUID

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

/**
 * Must match android:accountType in the authenticator xml of AuthenticatorService.
 */
const val ACCOUNT_TYPE = "calvidex.it.ersalute"

/**
 * The app keeps at most one account of its type; null when none exists.
 */
fun getAccount(context: Context): Account? =
    AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).firstOrNull()

/**
 * Reuses the existing account if there is one, otherwise adds one named after the fiscal code.
 */
fun createAccount(context: Context, fiscalCode: String, auth: String, uid: String?, expirationDate: String?) {
    val accountManager = AccountManager.get(context)
    val account = getAccount(context) ?: Account(fiscalCode, ACCOUNT_TYPE).also {
        accountManager.addAccountExplicitly(it, null, null)
    }
    accountManager.setUserData(account, AUTHORIZATION, auth)
    accountManager.setUserData(account, FISCALCODE, fiscalCode)
    accountManager.setUserData(account, USERUID, uid)
    accountManager.setUserData(account, UID_EXPIRATION, expirationDate)
}

/**
 * Null when there is no account or no value under key.
 */
fun getAccountData(context: Context, key: String): String? =
    getAccount(context)?.let { AccountManager.get(context).getUserData(it, key) }

/**
 * Does nothing without an account; a null value clears the key.
 */
fun setData(context: Context, key: String, value: String?) {
    getAccount(context)?.let { AccountManager.get(context).setUserData(it, key, value) }
}

/**
 * Logged means a stored authorization token, which the splash clears at every start.
 */
fun isLogged(context: Context): Boolean = getAccountData(context, AUTHORIZATION) != null
