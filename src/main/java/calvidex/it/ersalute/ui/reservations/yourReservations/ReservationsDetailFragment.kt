/*
 * Shows the details of one reservation and lets the user download its PDF, change it, cancel it or
 * pay for it online. The reservation comes either from the navigation arguments or, when that
 * argument is null, from the selected reservation held in the shared YourReservationViewModel,
 * which is then observed. Clicks hand work to the view model, and observers on its Event states
 * navigate once and then mark each event complete. The PDF download goes through OkHttp with this
 * fragment as the callback. The result comes back on a background thread and is passed to the main
 * looper through two Handlers and the shared responseBody field.
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.URL_STATO_INCASSO
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.utils.writeResponseBodyToDisk
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.DecimalType
import org.hl7.fhir.instance.model.Patient

class ReservationsDetailFragment : BaseFragment(), Callback {

    private var viewModel: YourReservationViewModel? = null

    /**
     * Both handlers are rebuilt on every getDocumentPDF call and bound to the main looper, so the
     * OkHttp callback thread can trigger UI work just by sending them an empty message.
     */
    private var mHandler: Handler? = null
    private var succesHandler: Handler? = null
    /**
     * Written on the OkHttp thread in onResponse before succesHandler is signalled, then read by
     * succesHandler on the main thread.
     */
    private var responseBody: ByteArray? = null

    private val args: ReservationsDetailFragmentArgs by navArgs()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_reservations_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            viewModel =
                ViewModelProvider(it, AndroidViewModelFactory()).get(YourReservationViewModel::class.java)
        }

        // Built once per view and captured by both download listeners; getDocumentPDF flattens it
        // into OkHttp headers.
        val header = mutableMapOf<String, String>()
        header["X-App-Id"] = getString(R.string.app_id)
        header["X-App-Version"] = getString(R.string.app_version)
        header["X-Auth"] = activity?.getAccountData("authorization") ?: ""
        header["Content-Type"] = "application/pdf"


        // A null argument switches every later step to the view model's selected reservation, and
        // several observers below also branch on whether this is null.
        val res = args.reservation
        if (res != null) {
            requireView().findViewById<TextView>(R.id.reservation_number_text).text =
                res.getIdReservationOrgCode()
            requireView().findViewById<TextView>(R.id.date_text).text = res.getDate()
            requireView().findViewById<TextView>(R.id.hour_text).text = res.getHours()
            requireView().findViewById<TextView>(R.id.assisted_text).text = res.getAssisted()
            requireView().findViewById<TextView>(R.id.company_text).text = res.getOrganization()
            requireView().findViewById<TextView>(R.id.structure_text).text =
                res.getStructureFullDescription()
            requireView().findViewById<TextView>(R.id.performances_text).text = res.getListServices()
            // Stores the argument in the view model, so the organizations observer below can read
            // it back through getSelectedRes when it navigates.
            viewModel?.setSelectedRes(res)
            requireView().findViewById<TextView>(R.id.download_pdf).setOnClickListener { view ->
                val uri = res.getDocumentLink("http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app")
                getDocumentPDF(getString(R.string.base_url_trimmed) + uri, header)
            }
        } else {
            // Rebinds all fields and the download listener on each emission, so a PDF click always
            // uses the most recent reservation.
            viewModel?.getSelectedRes()?.let { response ->
               response.observe(viewLifecycleOwner) { res ->
                    requireView().findViewById<TextView>(R.id.reservation_number_text).text =
                        res?.getIdReservationOrgCode()
                    requireView().findViewById<TextView>(R.id.date_text).text = res?.getDate()
                    requireView().findViewById<TextView>(R.id.hour_text).text = res?.getHours()
                    requireView().findViewById<TextView>(R.id.assisted_text).text = res?.getAssisted()
                    requireView().findViewById<TextView>(R.id.company_text).text = res?.getOrganization()
                    requireView().findViewById<TextView>(R.id.structure_text).text =
                        res?.getStructureFullDescription()
                    requireView().findViewById<TextView>(R.id.performances_text).text =
                        res?.getListServices()
                    requireView().findViewById<TextView>(R.id.download_pdf)
                        .setOnClickListener { view ->
                            val uri = res.getDocumentLink("http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app")
                            getDocumentPDF(getString(R.string.base_url_trimmed) + uri, header)
                        }
               }
            }
        }


        // Some reservations go straight to the modify flow. For example, regime "02" with a
        // non-null medico navigates at once. The others first ask the view model for
        // organizations, and the state observer below navigates when that event arrives.
        requireView().findViewById<AppCompatButton>(R.id.button_change).setOnClickListener { view ->
            val selectedRes: AvailabilitiesInfos? = res ?: viewModel?.getSelectedRes()?.value
            if((selectedRes?.getRegime() == "02" && selectedRes?.medico != null) ||
                selectedRes?.getModulistica() == "11" ||
                selectedRes?.getChannelType() == "ALTRO") {
                findNavController().navigate(
                    ReservationsDetailFragmentDirections.actionReservationsDetailFragmentToStepModifyReservationFragment(
                        selectedRes ?: AvailabilitiesInfos(),
                        R.navigation.modify_res_graph
                    )
                )
            } else {
                viewModel?.getModifyReservationsOrganizations(
                    uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient()
                )
            }
        }

        // The cash code, cash status and total amount are read once, from the extensions of
        // disponibilita, when the view is created. Later LiveData emissions do not re-evaluate the
        // pay button.
        val cashCodeCoding = if (res != null) res.disponibilita?.extension?.find { it.url == "http://progetto-sole.it/fhir/codice_incasso" }?.value as? Coding else viewModel?.getSelectedRes()?.value?.disponibilita?.extension?.find { it.url == "http://progetto-sole.it/fhir/codice_incasso" }?.value as? Coding
        val cashCode = cashCodeCoding?.code

        val cashStatusCoding = if (res != null) res.disponibilita?.extension?.find { it.url == URL_STATO_INCASSO }?.value as? Coding else viewModel?.getSelectedRes()?.value?.disponibilita?.extension?.find { it.url == URL_STATO_INCASSO }?.value as? Coding
        val cashStatus = cashStatusCoding?.code

        val dueAmountValue = if (res != null) res.disponibilita?.extension?.find { it.url == "http://progetto-sole.it/fhir/prenotazione/importo_totale" }?.value as? DecimalType else viewModel?.getSelectedRes()?.value?.disponibilita?.extension?.find { it.url == "http://progetto-sole.it/fhir/prenotazione/importo_totale" }?.value as? DecimalType
        // A missing extension or an unparsable value gives 0.0, which hides the pay button. For
        // example, "25.50" becomes 25.5 and allows it.
        val dueAmount = dueAmountValue?.valueAsString?.toDoubleOrNull() ?: 0.0

        // Online payment is offered only for a positive amount whose collection state is not "r"
        if (cashCode?.isEmpty() != true &&
            cashStatus?.trim()?.toLowerCase() != "r" &&
            dueAmount > 0.0) {
            // Reaching here, the cash code was either absent or non-empty, because ?.isEmpty() !=
            // true is false only for an empty code. The status is trimmed and lowercased before
            // the comparison, so " R " also blocks payment.
            view.findViewById<AppCompatButton>(R.id.button_pay_online).visibility = View.VISIBLE

            // The click navigates to payment only when disponibilita is present; otherwise it does
            // nothing.
            view.findViewById<AppCompatButton>(R.id.button_pay_online).setOnSingleClickListener {
                if (res != null) {
                    if (res.disponibilita != null) {
                        findNavController().navigate(
                            ReservationsDetailFragmentDirections.actionReservationsDetailFragmentToPaymentFragment(
                                res
                            )
                        )
                    }
                } else {
                    if (viewModel?.getSelectedRes()?.value?.disponibilita != null) {
                        findNavController().navigate(
                            ReservationsDetailFragmentDirections.actionReservationsDetailFragmentToPaymentFragment(
                                viewModel?.getSelectedRes()?.value
                            )
                        )
                    }
                }

            }
        } else  view.findViewById<AppCompatButton>(R.id.button_pay_online).visibility = View.INVISIBLE

        // Navigating only while the event is pending, then completing it, keeps a re-delivered
        // value from navigating again when the observer re-attaches.
        viewModel?.getModifyReservationOrganizationsState()?.observe(viewLifecycleOwner) { event ->
            if (event.isPending()) {
                findNavController().navigate(
                    ReservationsDetailFragmentDirections.actionReservationsDetailFragmentToStepModifyReservationFragment(
                        viewModel?.getSelectedRes()?.value ?: AvailabilitiesInfos(),
                        R.navigation.modify_res_graph
                    )
                )
                event.complete()
            }
        }

        // After a cancellation, an argument-driven screen just posts navigateAction with
        // Event(false). A LiveData-driven screen reloads the user's reservations instead, and the
        // observer below handles the result.
        viewModel?.getCancelReservationState()?.observe(viewLifecycleOwner) { event ->
            if (event.isPending()) {
                uiViewModel?.setCurrentSelectedUser()
                if(res != null) {
                    uiViewModel?.navigateAction?.postValue(Event(false))
                } else {
                    viewModel?.getReservation(
                        uiViewModel?.peekSelectedUserId() ?: "",
                        uiViewModel?.peekSelectedUser()?.getAuslAssistenza() ?: "")
                }
                event.complete()
            }
        }

        // The event is completed before anything else. Only the LiveData-driven screen then
        // refreshes organizations and posts Event(true).
        viewModel?.getYourReservationState()?.observe(viewLifecycleOwner) { event ->
            if (event.isPending()) {
                event.complete()
                if(res == null) {
                    viewModel?.refreshOrganizationResult()
                    uiViewModel?.navigateAction?.postValue(Event(true))
                }
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.button_cancel).setOnClickListener {
            showDialog()
        }
    }

    /**
     * Starts an asynchronous GET and returns at once; the result arrives in onFailure or
     * onResponse on an OkHttp thread. Each call replaces both handlers and builds a new client
     * with 60-second connect and read timeouts.
     */
    fun getDocumentPDF(uri: String, headers: MutableMap<String, String>?){
        // Shows the error dialog only while the fragment still has a context, so a response that
        // arrives after detach is dropped quietly.
        mHandler = object : Handler(Looper.getMainLooper()){
            override fun handleMessage(msg: Message) {
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage("Si è verificato un errore")
                        .setPositiveButton("Ok"){dialog, wich-> dialog.dismiss() }
                        .create()
                        .show()
                }

            }
        }

        succesHandler = object : Handler(Looper.getMainLooper()){
            override fun handleMessage(msg: Message) {
                // Writes the bytes only if a body was read and the fragment is still attached to
                // an activity.
                responseBody?.let {
                    activity?.let { it1 ->
                        it1.writeResponseBodyToDisk(
                            it
                        )
                    }
                }
            }
        }

        val myHeaders = mutableListOf<String>()
        // Headers.headersOf takes alternating names and values, so the four map entries become an
        // eight-element array: name, value, name, value, and so on.
        headers?.forEach { (t, u) ->
            myHeaders.add(t)
            myHeaders.add(u)
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .headers(Headers.headersOf(*myHeaders.toTypedArray()))
            .url(uri)
            .build()

        client.newCall(request)
            .enqueue(this)
        // The loading indicator is cleared in both onFailure and onResponse. It is set at once (not
        // posted), so a quick failure's posted "off" can't land before it.
        uiViewModel?.loadingState?.value = LoadingInfos(true,"Recupero promemoria appuntamento")

    }

    /**
     * Runs off the main thread, which is why the error goes through mHandler and the loading state
     * uses postValue.
     */
    override fun onFailure(call: Call, e: IOException) {
        mHandler?.obtainMessage()?.sendToTarget()
        uiViewModel?.loadingState?.postValue(LoadingInfos(false))
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read whatever the status and kept in a field, so succesHandler can write it
        // on the main thread.
        // A connection lost while the body is read takes the failure path, as a failed call does.
        responseBody = try { response.body?.bytes() } catch (e: IOException) { onFailure(call, e); return }
        // Any status other than 200 shows the error dialog, including other 2xx codes. The body
        // read above is kept but not written.
        if(response.code != 200){
            mHandler?.obtainMessage()?.sendToTarget()
        } else {
            succesHandler?.obtainMessage()?.sendToTarget()
        }
        // Clears the loading indicator after either branch, matching the clear in onFailure.
        uiViewModel?.loadingState?.postValue(LoadingInfos(false))

    }

    /**
     * Removes any existing fragment tagged "dialog" so only one confirmation shows. The back-stack
     * entry makes Back pop the dialog transaction.
     */
    private fun showDialog(){
        val ft = fragmentManager?.beginTransaction()
        val prev = fragmentManager?.findFragmentByTag("dialog")
        if (prev != null) {
            ft?.remove(prev)
        }
        ft?.addToBackStack(null)

        // Create and show the dialog.
        if (ft != null) {
            ConfirmCancelDialogFragment().show(ft, "dialog")
        }
    }

    /**
     * No toolbar action is attached; the lambda does nothing.
     */
    override fun userAction(): () -> Unit = {

    }

    override fun getToolbarTitle(): String = getString(R.string.reservations_detail_label)

}
