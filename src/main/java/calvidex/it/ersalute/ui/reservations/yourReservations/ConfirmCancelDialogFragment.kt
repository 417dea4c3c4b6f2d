/*
 * A confirmation dialog for cancelling a reservation: confirming asks the activity-scoped
 * YourReservationViewModel to cancel for the selected user id, and either button closes the
 * dialog. When the description text is shown, a clickable span in it downloads a PDF for the
 * selected reservation with OkHttp, and the fragment itself is the callback. The callbacks run on
 * an OkHttp thread, store the body in responseBody and signal one of two main-looper handlers.
 * Those handlers bring back the buttons and then either show an error alert or write the bytes to
 * disk. getDocumentPDF creates both handlers before it enqueues the call, so they exist when a
 * callback fires.
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.ui.UIViewModel
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.utils.writeResponseBodyToDisk
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ConfirmCancelDialogFragment : DialogFragment(), okhttp3.Callback{
    /**
     * Both view models are fetched from the activity in onViewCreated, so they are the instances
     * other fragments of that activity share; they stay null until then.
     */
    private var viewModel: YourReservationViewModel? = null
    private var uiViewModel: UIViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_fragment_cancel_res, container, false)

        // Set transparent background
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v
    }
    /**
     * mHandler runs the error path and succesHandler the success path. responseBody is written on
     * the OkHttp thread and read on the main thread by succesHandler.
     */
    private var mHandler: Handler? = null
    private var succesHandler: Handler? = null
    private var responseBody: ByteArray? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.apply {
            val factory = AndroidViewModelFactory()
            viewModel = ViewModelProvider(this, factory).get(YourReservationViewModel::class.java)
            uiViewModel = ViewModelProvider(this, factory).get(UIViewModel::class.java)
        }
        // Back presses and outside touches do not close the dialog; only the two buttons or the
        // handlers do.
        isCancelable = false
        requireView().findViewById<AppCompatButton>(R.id.confirm_button).setOnSingleClickListener {
            // With no selected user id, an empty string is passed to cancelReservation.
            viewModel?.apply { cancelReservation(uiViewModel?.peekSelectedUserId()?:"") }
            dismiss()
        }
        requireView().findViewById<AppCompatButton>(R.id.cancel_button).setOnSingleClickListener {
            dismiss()
        }

        // With no stored account data, the X-Auth header is sent empty.
        val xAuthValue = activity?.getAccountData("authorization") ?: ""

        val headersMap = mapOf<String, String>(
                "X-App-Id" to getString(R.string.app_id),
                "X-App-Version" to getString(R.string.app_version),
                "X-Auth" to xAuthValue,
                "Content-Type" to "application/pdf",
        )

        val spanText = SpannableString(getString(R.string.verifica_data_cancellazione))
        // The span covers characters 155 up to 177, exclusive, so the resource string must be at
        // least 177 characters long or setSpan throws.
        spanText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {

                // The buttons are hidden and the progress group is shown while the download runs;
                // both handlers restore them.
                requireView().findViewById<AppCompatButton>(R.id.confirm_button).visibility = View.INVISIBLE
                requireView().findViewById<AppCompatButton>(R.id.cancel_button).visibility = View.INVISIBLE
                requireView().findViewById<Group>(R.id.progress).visibility = View.VISIBLE
                getDocumentPDF(getString(R.string.base_url_trimmed) + viewModel?.getSelectedRes()?.value?.getDocumentLink("http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app"), headersMap)
            }
        }, 155, 177, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        requireView().findViewById<TextView>(R.id.alert_description_header).text = spanText
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        requireView().findViewById<TextView>(R.id.alert_description_header).movementMethod = LinkMovementMethod.getInstance()
        // The text is shown only when the selected reservation's regime equals "01"; otherwise it
        // is gone, and the download link cannot be reached.
        requireView().findViewById<TextView>(R.id.alert_description_header).visibility = if(viewModel?.getSelectedRes()?.value?.getRegime() == "01") View.VISIBLE else View.GONE
    }

    private fun getDocumentPDF(uri: String, headers: Map<String, String>?) {
        // Handlers are bound to the main looper so that handleMessage can touch views; each call
        // replaces the previous pair.
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {

                // A null context means the fragment is detached, so nothing is done.
                context?.let {
                    requireView().findViewById<AppCompatButton>(R.id.confirm_button).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.cancel_button).visibility = View.VISIBLE
                    requireView().findViewById<Group>(R.id.progress).visibility = View.GONE
                    // The dialog closes first, and the alert is built from the captured context so
                    // it can show after the dismissal.
                    dismiss()

                    AlertDialog.Builder(it)
                            .setMessage("Si è verificato un errore")
                            .setPositiveButton("Ok") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .create()
                            .show()
                }
            }
        }
        succesHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {

                // As above, a fragment already detached has no views to restore.
                context ?: return
                requireView().findViewById<AppCompatButton>(R.id.confirm_button).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.cancel_button).visibility = View.VISIBLE
                requireView().findViewById<Group>(R.id.progress).visibility = View.GONE
                // A null body writes nothing.
                responseBody?.let {
                    activity?.apply { writeResponseBodyToDisk(it) }
                }
            }
        }
        val headersList: MutableList<String> = mutableListOf()
        // headersOf takes alternating names and values, so the four-entry map becomes eight
        // strings.
        headers?.forEach { (key, value) -> headersList.add(key); headersList.add(value) }

        // A new client is built for each download, with 60-second connect and read timeouts.
        val client = OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
        val request: Request = Request.Builder().headers(Headers.headersOf(*headersList.toTypedArray())).url(uri).build()

        // The call is asynchronous, so loading state uses postValue and the results go through the
        // handlers.
        client.newCall(request).enqueue(this)
        uiViewModel?.apply{loadingState?.postValue(LoadingInfos(true, "Recupero promemoria appuntamento"))}
    }

    override fun onFailure(call: Call, e: IOException) {
        // If getDocumentPDF has not run, the handler is null and no message is sent.
        mHandler?.obtainMessage()?.sendToTarget()
        uiViewModel?.loadingState?.postValue(LoadingInfos(false))
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read fully for every status, before either handler is signalled.
        // A connection lost while the body is read takes the failure path, as a failed call does.
        responseBody = try { response.body?.bytes() } catch (e: IOException) { onFailure(call, e); return }
        // Any status other than 200, even another 2xx, takes the error path.
        if (response.code != 200){
            mHandler?.obtainMessage()?.sendToTarget()
        } else {
            succesHandler?.obtainMessage()?.sendToTarget()
        }
        // The loading indicator is cleared after the handler is signalled, whichever path was
        // taken.
        uiViewModel?.loadingState?.postValue(LoadingInfos(false))
    }
}
