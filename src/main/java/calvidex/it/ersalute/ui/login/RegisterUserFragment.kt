/*
 * Shows a screen that confirms registration data. It fills its fields from the begin-register
 * result of a shared UserViewModel and from the stored authorization info. The next button is
 * enabled only while the agreement box is checked, and tapping it sends the shown email and phone
 * to completeRegister. When completeRegisterState delivers a pending event, the screen navigates
 * to login with the view model's userUID. As an OkHttp Callback, getUserUID issues a GET request.
 * onResponse posts any uid header value and authenticates with it. Failures and error headers go
 * through mHandler to show an error dialog and leave the screen.
 */
package calvidex.it.ersalute.ui.login

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class RegisterUserFragment: BaseFragment(), Callback {

    /**
     * Obtained from the hosting activity's ViewModelProvider in onViewCreated, so state is shared
     * with other fragments of that activity. It stays null when no activity is attached.
     */
    private var userViewModel: UserViewModel? = null

    override fun getToolbarTitle(): String {
        return resources.getString(R.string.conferma_dati_label)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register_step_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            userViewModel = ViewModelProvider(it, AndroidViewModelFactory())[UserViewModel::class.java]
        }
        userViewModel?.beginRegisterState?.observe(viewLifecycleOwner) { event ->
            val payload = event.value.payload
            view.findViewById<TextView>(R.id.edit_fiscalcode).text = payload?.codiceFiscale
            view.findViewById<TextView>(R.id.edit_name_lastname).text = "${payload?.nome} ${payload?.cognome}"
            view.findViewById<TextView>(R.id.edit_org).text = payload?.auslAssistenza?.descrizione
            view.findViewById<TextView>(R.id.edit_email).text = userViewModel?.getAuthorizationInfos()?.email ?: ""
            view.findViewById<TextView>(R.id.edit_cell).text = userViewModel?.getAuthorizationInfos()?.cellulare ?: ""
            event.complete()
        }
        requireView().findViewById<CheckBox>(R.id.check_agreement)
            .setOnCheckedChangeListener { _, isChecked ->
                requireView().findViewById<AppCompatButton>(R.id.button_next).isEnabled = isChecked
            }
        // Sets the starting state explicitly, because the listener above fires only on later
        // changes, for example when the checkbox was restored as checked.
        requireView().findViewById<AppCompatButton>(R.id.button_next).isEnabled = requireView().findViewById<CheckBox>(R.id.check_agreement).isChecked
        requireView().findViewById<AppCompatButton>(R.id.button_next).setOnSingleClickListener {
            // Values are read back from the displayed fields. If no authorization info was stored,
            // empty strings are sent.
            val email = view.findViewById<TextView>(R.id.edit_email).text.toString()
            val cellulare = view.findViewById<TextView>(R.id.edit_cell).text.toString()
            userViewModel?.completeRegister(email, cellulare)
        }
        userViewModel?.completeRegisterState?.observe(viewLifecycleOwner) { event ->
            if(event.isPending()) {
                event.complete()
                findNavController().navigate(
                    RegisterUserFragmentDirections.goToLogin(userViewModel?.userUID?.value ?: return@observe))
            }
        }
    }

    private fun getUserUID(signupUrl: String) {
        val client: OkHttpClient = OkHttpClient.Builder()
            .build()

        // OkHttp callbacks run on a worker thread. Posting to a main-looper Handler moves the
        // dialog and the navigation onto the UI thread.
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Nothing is shown when the fragment is no longer attached to a context.
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage("Si è verificato un errore")
                        .setPositiveButton("Ok") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create().show()
                    findNavController().navigateUp()
                }
            }
        }
        client.newCall(
            Request.Builder()
                .url(signupUrl)
                .build())
            .enqueue(this)
    }

    /**
     * Replaced on each getUserUID call. A callback that arrives while it is still null shows no
     * error.
     */
    private var mHandler: Handler? = null

    override fun onFailure(call: Call, e: IOException) {
        mHandler?.obtainMessage()?.sendToTarget()
        e.printStackTrace()
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        var responseHeaders = ""
        for(header in response.headers) {
            responseHeaders += "${header.first} ${header.second} \n"
        }
        // Reading the body to its end consumes it and closes the response.
        response.body?.string()

        // Header names are compared case-sensitively, and only the first value of each name is
        // used.
        val uid = response.headers.firstOrNull { it.first == "uidLoginHeader" }?.second
        val error = response.headers.firstOrNull { it.first == "errorCodeHeader" }?.second
        // The error path runs even when a uid is also present, so a dialog and authentication can
        // both happen.
        if(error != null) {
            mHandler?.obtainMessage()?.sendToTarget()
        }

        uid?.let {
            // postValue is used because this callback runs off the main thread.
            userViewModel?.userUID?.postValue(it)
            userViewModel?.authenticate(it)
        }
    }
}
