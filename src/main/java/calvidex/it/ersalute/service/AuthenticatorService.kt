package calvidex.it.ersalute.service

import calvidex.it.ersalute.Injector

import android.app.Service
import android.content.Intent
import android.os.IBinder

/*
 * The Authenticator service returns an interface to the authenticator to allow the system to call the Authenticator
 */
class AuthenticatorService: Service() {
    /**
     * Each bind asks the injector for the authenticator and hands the system its binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return Injector.get().customAuthenticator().iBinder
    }
}
