/*
 * Shows a dialog that cannot be dismissed by back or outside touch, asking the user to confirm
 * cancelling a reservation. Confirming calls cancelReservation on the activity-scoped
 * CancelReservationViewModel and closes the dialog. For regime "01" reservations, a clickable span
 * in the description text starts an OkHttp download of a PDF document. The OkHttp callbacks run on
 * a worker thread: they store the body in responseBody and signal one of two main-looper handlers.
 * One handler restores the buttons and shows an error alert, the other restores the buttons and
 * writes the bytes to disk through the activity, while UIViewModel's loadingState brackets the
 * request.
 */
package calvidex.it.ersalute.ui.reservations.cancelReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.ui.UIViewModel
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.utils.writeResponseBodyToDisk
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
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
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class ConfirmCancelReservationDialogFragment : DialogFragment(),Callback  {

    /**
     * These are filled in onViewCreated only when an activity is attached; every later use goes
     * through ?. so a missing activity turns those calls into no-ops.
     */
    private var viewModel: CancelReservationViewModel? = null
    private var uiViewModel: UIViewModel? = null
    /**
     * Both handlers are created in getDocumentPDF before the request is enqueued, so the callbacks
     * find them set for that request; another tap on the link replaces them.
     */
    private var mHandler: Handler? = null
    private var succesHandler: Handler? = null
    /**
     * Written on an OkHttp worker thread in onResponse and read on the main thread by
     * succesHandler.
     */
    private var responseBody: ByteArray? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(
            R.layout.dialog_fragment_cancel_res, container, false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            // Scoping to the activity shares these instances with the screen that opened the
            // dialog, which is where reservationState is read from.
            viewModel = ViewModelProvider(it, AndroidViewModelFactory())[CancelReservationViewModel::class.java]
            uiViewModel = ViewModelProvider(it, AndroidViewModelFactory())[UIViewModel::class.java]
        }

        // The user must press one of the two buttons to close the dialog.
        isCancelable = false

        requireView().findViewById<AppCompatButton>(R.id.confirm_button).setOnSingleClickListener {
            // The dialog closes straight after starting the cancel and does not wait for its
            // result.
            viewModel?.cancelReservation()
            dismiss()
        }

        requireView().findViewById<AppCompatButton>(R.id.cancel_button).setOnSingleClickListener {
            dismiss()
        }
        val accountData : String = activity?.getAccountData(key = "authorization") ?: ""
        val appID = getString(R.string.app_id)
        val appversion = getString(R.string.app_version)
        // Each entry becomes a request header in getDocumentPDF.
        val head = mapOf(
            "X-App-Id" to appID,
            "X-App-Version" to appversion,
            "X-Auth" to accountData,
            "Content-Type" to "application/pdf"
        )
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                requireView().findViewById<AppCompatButton>(R.id.confirm_button).visibility = View.INVISIBLE
                requireView().findViewById<AppCompatButton>(R.id.cancel_button).visibility = View.INVISIBLE
                requireView().findViewById<Group>(R.id.progress).visibility = View.VISIBLE
                // Only the first reservation in the state list supplies the document link appended
                // to the base URL.
                val url = getString(R.string.base_url_trimmed)+viewModel?.reservationState?.value?.value?.firstOrNull()?.getDocumentLink("http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app")
                getDocumentPDF(url, head)
            }
        }

        val spanStr = SpannableString(getString(R.string.verifica_data_cancellazione))
        // The span covers characters 155 up to 177 of the resource string, so that text must be at
        // least 177 characters long or setSpan throws; editing the string means revising these
        // offsets.
        spanStr.setSpan(clickableSpan, 155, 177, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val infoTextView = requireView().findViewById<TextView>(R.id.alert_description_header)
        infoTextView.text = spanStr
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        infoTextView.movementMethod = LinkMovementMethod.getInstance();

        //Visible only for regime "01"
        infoTextView.visibility = if (viewModel?.reservationState?.value?.value?.firstOrNull()?.getRegime() == "01") View.VISIBLE else View.GONE
    }

    /**
     * Scarica il file reperibile alla url
     */
    private fun getDocumentPDF(url: String, headers: Map<String, String>?) {

        //se il download fallisce visualizza messaggio di errore
        mHandler = object : Handler(Looper.getMainLooper()) {
            // Runs on the main thread, so views can be touched here; it returns early once the
            // fragment has no context.
            override fun handleMessage(message: Message) {
                val context: Context = context ?: return
                requireView().findViewById<AppCompatButton>(R.id.confirm_button).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.cancel_button).visibility = View.VISIBLE
                requireView().findViewById<Group>(R.id.progress).visibility = View.GONE
                // The alert is built from the context captured above, because this fragment is
                // dismissed first.
                dismiss()
                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
                alertDialog.setMessage("Si è verificato un errore")
                    .setPositiveButton(
                        "Ok",
                    ) { dialog, _ -> dialog.dismiss() }
                alertDialog.create().show()
            }
        }

        //se il download ha successo salva il file
        succesHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                // As above, a fragment already detached has no views to restore.
                context ?: return
                requireView().findViewById<AppCompatButton>(R.id.confirm_button).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.cancel_button).visibility = View.VISIBLE
                requireView().findViewById<Group>(R.id.progress).visibility = View.GONE
                // With a null body the buttons are still restored, but nothing is written.
                val bytes: ByteArray = responseBody ?: return
                activity?.let {
                    it.writeResponseBodyToDisk(bytes)
                }
            }
        }

        // headersOf takes alternating name and value strings, so the four-entry map flattens to
        // eight strings in key, value order.
        val builder: MutableList<String> = mutableListOf()
        headers?.entries?.forEach { entry ->
            builder.add(entry.key)
            builder.add(entry.value)
        }

        // A new client is built for each download, with 60-second connect and read timeouts.
        val httpClient =  OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

        val request = Request.Builder()
            .headers(Headers.headersOf(*builder.toTypedArray()))
            .url(url)
            .build()
        // The call runs asynchronously and reports back through this fragment's onFailure or
        // onResponse.
        httpClient.newCall(request).enqueue(this)

        // The matching false state is posted from onFailure or onResponse when the request ends.
        uiViewModel?.loadingState?.postValue(
            LoadingInfos(
                true,
                "Recupero promemoria appuntamento"
            )
        )
    }

    override fun onFailure(call: Call, e: IOException) {
        // A message is sent instead of changing views directly, because this callback runs off the
        // main thread.
        mHandler?.obtainMessage()?.sendToTarget()
        uiViewModel?.loadingState?.postValue(
            LoadingInfos(
                false
            )
        )
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        // This runs on an OkHttp worker thread. The body is read here, and can only be read once,
        // before either handler is signalled. The main-thread handler then picks it up from the
        // field.
        // A connection lost while the body is read takes the failure path, as a failed call does.
        responseBody = try { response.body?.bytes() } catch (e: IOException) { onFailure(call, e); return }
        // Only status 200 counts as success; a 204 or 206, for example, goes to the error handler.
        if (response.code != 200){
            mHandler?.obtainMessage()?.sendToTarget()
        }else{
            succesHandler?.obtainMessage()?.sendToTarget()
        }
        // The loading state is cleared for both success and error status codes.
        uiViewModel?.loadingState?.postValue(
            LoadingInfos(
                false
            )
        )
    }
}
