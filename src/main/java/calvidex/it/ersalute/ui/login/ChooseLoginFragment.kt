/*
 * Offers two ways into login: an SPID button that opens the login screen with no user id, and a
 * biometric button that, after the system prompt succeeds, opens it with the stored user id if one
 * exists and its stored expiration has not passed. The BiometricPrompt callback built in
 * onCreateView touches no views; it only posts Messages to two main-looper Handlers that
 * onViewCreated creates. Those handlers must exist before a result arrives, and they use account
 * values read when the view was created.
 */
package calvidex.it.ersalute.ui.login

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.utils.ErButton
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.utils.showBiometricPrompt

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executor

class ChooseLoginFragment : BaseFragment() {
    /**
     * Created in onCreateView and shown only from the fingerprint button, once the device reports
     * that biometrics can authenticate.
     */
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * Set in onViewCreated; a biometric error arriving before then finds it null and is dropped.
     */
    private var errorHandler: Handler? = null
    /**
     * Receives an empty Message on each successful authentication and decides whether to navigate.
     */
    private var successHandler: Handler? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Main executor, so the callbacks below run on the main thread.
        val executor: Executor = ContextCompat.getMainExecutor(requireContext())
        biometricPrompt =
            BiometricPrompt(requireActivity(), executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)

                    // The prompt's negative button closes it without a dialog; every other error
                    // is logged and its text forwarded.
                    if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        Log.e("ERR ", "Code: $errorCode Message: $errString")
                        errorHandler?.let {
                            // The error text travels in the Message's data Bundle under "ERROR",
                            // the key errorHandler reads back.
                            val msg = Message()
                            val bundle = Bundle()
                            bundle.putString("ERROR", errString.toString())
                            msg.data = bundle
                            it.sendMessage(msg)
                        }
                    }
                }

                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // The message carries no data; successHandler works only from values it
                    // captured itself.
                    successHandler?.let {
                        val msg = Message()
                        it.sendMessage(msg)
                    }
                }

                // An unrecognised attempt leaves the prompt open, so nothing is forwarded here.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })

        return inflater.inflate(R.layout.fragment_choose_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val loginButton: ErButton = requireView().findViewById(R.id.button_spid)
        loginButton.setOnSingleClickListener {
            // A null userUID opens the login screen without a stored user.
            findNavController().navigate(ChooseLoginFragmentDirections.actionChooseLoginFragmentToLoginFragment(null))
        }
        // Read once here; the success handler uses these captured values, not values read at
        // authentication time.
        val userUID = activity?.getAccountData("userUID")
        val uidExpiration = activity?.getAccountData("uidExpiration")

        errorHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // The context check skips the dialog once the fragment is detached, since a
                // message can arrive after that.
                if (context != null) AlertDialog.Builder(view.context).setMessage(msg.data?.getString("ERROR")).setPositiveButton("Ok") {dialog, which ->
                    dialog.dismiss()
                }.show()
            }
        }

        successHandler = object :Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (context != null) {
                    // No stored user id means no first SPID login yet, so biometrics alone cannot
                    // sign in.
                    if (userUID.isNullOrBlank()) {
                        AlertDialog.Builder(view.context).setMessage("Per potere accedere all'app con impronta digitale o riconoscimento facciale, occorre effettuare un primo accesso con SPID").show()
                    } else { //controllo data
                        // A user id without an expiration is treated as an expired session.
                        if (uidExpiration.isNullOrBlank()) {
                            AlertDialog.Builder(view.context).setMessage("Sessione scaduta. Effettuare nuovamente il login con SPID").setPositiveButton("Ok") {dialog, which ->
                                dialog.dismiss()
                            }.show()
                        } else {
                            // The expiration is a 14-digit year-to-second timestamp, read in the
                            // device's default time zone.
                            val parsedDate = SimpleDateFormat(
                                "yyyyMMddHHmmss",
                                Locale.getDefault()
                            ).parse(uidExpiration)
                            // If parsing yields null, millis is 0, so any current time is later
                            // and the session is reported expired.
                            val millis = parsedDate?.time ?: 0L
                            val currentDate: Calendar = Calendar.getInstance()
                            // Only a current time strictly after the expiration counts as expired;
                            // equal times still navigate.
                            if (currentDate.timeInMillis > millis) {
                                AlertDialog.Builder(view.context).setMessage("Sessione scaduta. Effettuare nuovamente il login con SPID").setPositiveButton("Ok") {dialog, which ->
                                    dialog.dismiss()
                                }.show()
                            } else {
                                // Valid session: opens the login screen with the stored user id.
                                findNavController().navigate(ChooseLoginFragmentDirections.actionChooseLoginFragmentToLoginFragment(userUID))
                            }

                        }
                    }
                }
            }
        }

        val fingerButton: ErButton = requireView().findViewById(R.id.button_fingerprint)
        fingerButton.setOnSingleClickListener {
            // Any result other than success is queried again, and that second answer chooses
            // between the "not enrolled" and the "not available" message.
            if (BiometricManager.from(requireContext()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                biometricPrompt?.let { showBiometricPrompt(it) }
            } else {
                if (BiometricManager.from(requireContext()).canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    AlertDialog.Builder(view.context).setMessage("Autenticazione con impronta digitale o riconoscimento facciale non registrata").setPositiveButton("Ok") {dialog, which ->
                        dialog.dismiss()
                    }.show()
                } else  {
                    AlertDialog.Builder(view.context).setMessage("Autenticazione con impronta digitale o riconoscimento facciale non disponibile").setPositiveButton("Ok") {dialog, which ->
                        dialog.dismiss()
                    }.show()
                }
            }

        }
    }
}
