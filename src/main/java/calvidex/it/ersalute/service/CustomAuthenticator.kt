/*
 * An account authenticator whose every callback returns an empty Bundle and whose token label is
 * an empty string, so it does no account work of its own. It is built by injection from a Context.
 * AuthenticatorService hands the framework the iBinder of the object that Injector's
 * customAuthenticator() supplies.
 */
package calvidex.it.ersalute.service

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.content.Context
import android.os.Bundle

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Within the providing component, every injection gets this one instance, so each bind hands out
 * the same binder.
 */
@Singleton
class CustomAuthenticator @Inject constructor(
    context: Context
) : AbstractAccountAuthenticator(context) {

    override fun editProperties(
        response: AccountAuthenticatorResponse,
        accountType: String
    ): Bundle {
        // An empty Bundle rather than null means the caller always gets a result object, just one
        // with no keys.
        return Bundle()
    }

    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String,
        requiredFeatures: Array<out String>,
        options: Bundle
    ): Bundle {
        return Bundle()
    }

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        options: Bundle
    ): Bundle  {
        return Bundle()
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle
    ): Bundle  {
        return Bundle()
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle
    ): Bundle  {
        return Bundle()
    }

    override fun hasFeatures(
        response: AccountAuthenticatorResponse,
        account: Account,
        features: Array<out String>
    ): Bundle  {
        return Bundle()
    }

    override fun getAuthTokenLabel(authTokenType: String): String  {
        // Every token type gets the same empty label.
        return ""
    }

}
