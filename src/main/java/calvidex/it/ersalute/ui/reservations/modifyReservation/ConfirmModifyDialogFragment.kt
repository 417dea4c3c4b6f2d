/*
 * Shows a non-cancelable confirmation dialog whose confirm button asks the activity-shared
 * ModifyReservationViewModel to change the reservation for the selected user with the trimmed
 * email and phone, then closes it. A clickable span in the header text starts a PDF download: the
 * tap hides both buttons and shows the progress group, then getDocumentPDF creates two main-looper
 * handlers and enqueues an OkHttp request with this fragment as its callback. The callbacks run
 * off the main thread, so they only store the body and post a message to one handler, which
 * restores the buttons and then either writes the file or dismisses and shows an error alert.
 * UIViewModel's loading state is posted true when the request is queued and false when it ends.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.ui.UIViewModel
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.utils.writeResponseBodyToDisk
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import org.hl7.fhir.instance.model.Patient
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Implements OkHttp's Callback so getDocumentPDF can pass the fragment itself to enqueue; the
 * handlers must be assigned before that call because the callbacks read them.
 */
class ConfirmModifyDialogFragment : DialogFragment(), Callback {

    private var uiViewModel: UIViewModel? = null
    private var viewModel: ModifyReservationViewModel? = null

    /**
     * Written in onResponse on an OkHttp thread and read by succesHandler on the main thread; it
     * holds the body whatever the status code, or null when the response had none.
     */
    private var responseBody: ByteArray? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_fragment_cancel_res, container, false)

        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping both view models to the activity shares them with the screen that opened the
        // dialog; without an activity both stay null and the confirm button only dismisses.
        activity?.let {
            viewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(
                ModifyReservationViewModel::class.java
            )

            uiViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(
                UIViewModel::class.java
            )
        }

        // Back presses and outside touches cannot close the dialog, so it leaves only through the
        // buttons or the download handlers.
        isCancelable = false

        view.findViewById<TextView>(R.id.alert_title).apply {
            text = "Conferma modifica"
        }

        view.findViewById<TextView>(R.id.alert_description).apply {
            visibility = View.INVISIBLE
        }

        view.findViewById<AppCompatButton>(R.id.confirm_button).run {
            setOnSingleClickListener {
                viewModel?.let {
                    // Missing values fall back to an empty Patient and empty strings rather than
                    // skipping the call.
                    it.changeReservation(uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient(),viewModel?.emailContactInfo?.trim() ?: "",viewModel?.phoneContactInfo?.trim() ?: "" )
                }
                dismiss()
            }
        }

        view.findViewById<AppCompatButton>(R.id.cancel_button).run {
            setOnSingleClickListener {
                dismiss()
            }
        }

        // An absent token gives an empty X-Auth header rather than leaving the header out.
        val token = activity?.getAccountData("authorization") ?: ""
        val headers = mapOf("X-App-Id" to getString(R.string.app_id), "X-App-Version" to getString(R.string.app_version),
            "X-Auth" to token ,"Content-Type" to "application/pdf")
        val clickableSpan = object: ClickableSpan() {
            override fun onClick(p0: View) {
                view.findViewById<AppCompatButton>(R.id.confirm_button).run {
                    visibility = View.INVISIBLE
                }
                view.findViewById<AppCompatButton>(R.id.cancel_button).run {
                    visibility = View.INVISIBLE
                }

                view.findViewById<Group>(R.id.progress).run {
                    visibility = View.VISIBLE
                }

                val url = getString(R.string.base_url_trimmed) + viewModel?.getAvailabilityInfos()?.getDocumentLink("http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app")
                getDocumentPDF(url, headers)
            }
        }
        val ss = SpannableString(getString(R.string.verifica_data_cancellazione))
        // Only characters 155 up to, but not including, 177 of the resource text become clickable;
        // the string must be at least 177 characters long or setSpan throws.
        ss.setSpan(
            clickableSpan,
            155,
            177,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        view.findViewById<TextView>(R.id.alert_description_header).apply {
            text = ss
        }
        view.findViewById<TextView>(R.id.alert_description_header).run {
            // Without LinkMovementMethod, taps on the text would never reach the ClickableSpan's
            // onClick.
            movementMethod = LinkMovementMethod.getInstance()
        }

    }

    private fun getDocumentPDF(uri: String, headers: Map<String, String>?) {
        // Handles failed calls and non-200 responses on the main thread; once the fragment is
        // detached context is null and nothing is shown.
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                context?.let {
                   requireView().findViewById<AppCompatButton>(R.id.confirm_button).run {
                       visibility = View.VISIBLE
                   }
                    requireView().findViewById<AppCompatButton>(R.id.cancel_button).run {
                        visibility = View.VISIBLE
                    }
                    requireView().findViewById<Group>(R.id.progress).run {
                        visibility = View.GONE
                    }
                    // The dialog is dismissed before the alert is built, so the alert uses the
                    // context captured above.
                    dismiss()
                    AlertDialog.Builder(it)
                        .setMessage("Si è verificato un errore")
                        .setPositiveButton("Ok") { dialog, _ -> dialog.dismiss() }
                        .create()
                        .show()
                }
            }
        }

        succesHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // As above, a fragment no longer attached has no views to restore.
                context ?: return
                requireView().findViewById<AppCompatButton>(R.id.confirm_button).run {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<AppCompatButton>(R.id.cancel_button).run {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<Group>(R.id.progress).run {
                    visibility = View.GONE
                }
                // Copying the field into a local lets Kotlin smart-cast it to non-null.
                val data = responseBody
                if (data != null) {
                    activity?.let { context ->
                        context.writeResponseBodyToDisk(data)
                    }
                }
            }
        }

        // Headers.headersOf takes names and values alternately, so each entry adds its key then
        // its value; the four headers built in onViewCreated give an array of eight strings.
        val headerStrings = arrayListOf<String>()
        headers?.forEach { entry ->
            headerStrings.add(entry.key)
            headerStrings.add(entry.value)
        }

        // A new client is built for each download, with 60-second connect and read timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        val request =
            Request.Builder().run {
                headers(
                    Headers.headersOf(
                        *headerStrings.toTypedArray()

                    )
                )
                url(uri).build()
            }

        // enqueue returns at once; onFailure or onResponse runs later on an OkHttp thread, which
        // is why the loading state is set with postValue.
        client.newCall(request).enqueue(this)
        uiViewModel?.loadingState?.postValue(LoadingInfos(true, "Recupero promemoria appuntamento"))
    }

    private var mHandler: Handler? = null
    private var succesHandler: Handler? = null

    override fun onFailure(call: Call, e: IOException) {
        mHandler?.obtainMessage()?.sendToTarget()
        uiViewModel?.loadingState?.postValue(
            LoadingInfos(
                false
            )
        )
        e.printStackTrace()

    }

    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is read before branching. It is stored in a field
        // for the success handler to use on the main thread.
        // A connection lost while the body is read takes the failure path, as a failed call does.
        responseBody = try { response.body?.bytes() } catch (e: IOException) { onFailure(call, e); return }
        // Any status other than 200, including other 2xx codes, goes to the error handler.
        if (response.code != 200) {
            mHandler?.obtainMessage()?.sendToTarget()
        } else {
            succesHandler?.obtainMessage()?.sendToTarget()
        }

        uiViewModel?.loadingState?.postValue(
            LoadingInfos(
                false
            )
        )
    }
}
