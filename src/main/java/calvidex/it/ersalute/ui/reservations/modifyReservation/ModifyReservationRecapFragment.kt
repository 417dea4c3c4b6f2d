/*
 * Shows the reservations held in the modification state as a carousel of cards, and downloads a
 * reservation's PDF document on request. Once the view exists, it observes the activity-scoped
 * ModifyReservationViewModel, turns each Encounter entry into an AvailabilitiesInfos and hands the
 * list to a ViewPager2 adapter whose two callbacks either fetch a document or navigate to payment.
 * The fragment is itself the OkHttp Callback: getDocumentPDF first installs two main-looper
 * handlers and then enqueues the request, and onFailure or onResponse signals one of them from the
 * network thread. responseBody is the state shared between onResponse and the success handler,
 * which writes it to disk.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.ViewPagerReservationRecapAdapter
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.toPx
import calvidex.it.ersalute.utils.writeResponseBodyToDisk
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.math.absoluteValue

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.hl7.fhir.instance.model.Encounter

class ModifyReservationRecapFragment : BaseFragment(), Callback {

    private var reservationViewModel : ModifyReservationViewModel? = null
    /**
     * Cleared and refilled on every state emission before a new adapter is built from it.
     */
    internal var reservations : MutableList<AvailabilitiesInfos> = mutableListOf()

    override fun getToolbarTitle(): String = getString(R.string.change_label)
    override fun onBackPressed(): Boolean? = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_reservation_end, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // Scoped to the activity rather than the fragment, so the state outlives this
            // fragment's view and is shared with any fragment of the same activity that requests
            // this view model.
            reservationViewModel = ViewModelProvider(it,
                AndroidViewModelFactory()).get(ModifyReservationViewModel::class.java)
            // Tied to the view lifecycle, so emissions stop when the view is destroyed and the
            // last value is delivered again when a new view starts observing.
            reservationViewModel?.modifyReservationState?.observe(viewLifecycleOwner, Observer { resp ->

                // A recreated view (back from the payment page) gets the state again, so the list
                // is built anew rather than appended to.
                reservations.clear()
                for(fhirEntry in resp.value.getEntries()){
                    // The safe cast skips entries whose resource is not an Encounter; the entry's
                    // links are passed along with the kept ones.
                    val resource = fhirEntry.resource as? Encounter
                    resource?.let {
                        reservations.add(AvailabilitiesInfos(it, null, null, null, null, fhirEntry.links))
                    }
                }

                val viewPager = view.findViewById<ViewPager2>(R.id.card_header)
                val offsetPx = 30.toPx()
                val pageMarginPx = 0.toPx()

                viewPager.clipToPadding = false
                viewPager.clipChildren = false
                // With clipping off and three pages kept on each side, the neighbouring cards stay
                // laid out and visible beside the current one.
                viewPager.offscreenPageLimit = 3

                viewPager.setPageTransformer { page, position ->
                    val viewPager = page.parent.parent as ViewPager2
                    // With no margin the offset is position times minus twice offsetPx: the next
                    // page (position 1) moves back by 60 dp in pixels, so it overlaps toward the
                    // centre instead of sitting a full width away.
                    val offset = position * -(2 * offsetPx + pageMarginPx)

                    page.elevation = 12.toPx()
                    val scaleFactor = 0.38f
                    // A page centred in the pager gets 1 - 0 - 0.2 = 0.8, and a page one full
                    // pager width away gets 1 - 0.38 - 0.2 = 0.42.
                    val scale = 1 - ((page.left - viewPager.scrollX + page.measuredWidth / 2 - viewPager.measuredWidth / 2) * scaleFactor / viewPager.measuredWidth).absoluteValue - 0.2f
                    // Far-off pages can compute zero or a negative scale; they keep their previous
                    // scale instead.
                    if (scale > 0) {
                        page.scaleX = scale
                        page.scaleY = scale
                    }

                    if (viewPager.orientation == RecyclerView.HORIZONTAL) {
                        page.translationX =
                            if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) -offset else offset
                    } else {
                        page.translationY = offset
                    }
                }

                // Empty when there is no activity or no stored value.
                val token = this@ModifyReservationRecapFragment.activity?.let { getAccountData(it, "authorization") } ?: ""
                val headers = mapOf(
                    "X-App-Id" to getString(R.string.app_id),
                    "X-App-Version" to getString(R.string.app_version),
                    "X-Auth" to token,
                    "Content-Type" to "application/pdf"
                )

                // The first callback builds the download URL from the base URL plus the
                // reservation's document link for that relation; the second opens the payment
                // destination.
                viewPager.adapter = ViewPagerReservationRecapAdapter(reservations, {
                    val link = "${getString(R.string.base_url_trimmed)}${it.getDocumentLink("http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app")}"
                    getDocumentPDF(link, headers)
                }, {
                    viewPager.findNavController().navigate(R.id.action_stepModifyReservationFragment_to_paymentFragment)
                })

                val user = uiViewModel?.peekSelectedUser()
                view.findViewById<TextView>(R.id.text_name).text = user?.getUserFullName()
                view.findViewById<TextView>(R.id.text_fiscalcode).text = user?.getUserId()
                uiViewModel?.setCurrentSelectedUser()

                resp.complete()
            })

            // INVISIBLE hides the group but keeps its space in the layout.
            view.findViewById<Group>(R.id.group_med_sport).visibility = View.INVISIBLE
        }

    }

    /**
     * Each call replaces both handlers and builds a new client with 60-second connect and read
     * timeouts.
     */
    internal fun getDocumentPDF(uri : String, headers: Map<String, String>?){
        mHandler = @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(mesg: Message) {
                // No dialog is shown once the fragment has no context.
                context?.let {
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

        //what to do on success
        succesHandler = @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(mesg: Message) {
                // Nothing is written when the body was absent.
                responseBody?.let {
                    activity?.let { it1 -> it1.writeResponseBodyToDisk(it) }
                }
            }
        }

        // Headers.headersOf takes alternating names and values, so {"X-Auth" to "t"} becomes
        // ["X-Auth", "t"]; null headers give an empty list and a request without headers.
        val flatHeaders = mutableListOf<String>()
        headers?.let {
            for((headerName, headerValue) in it){
                flatHeaders.add(headerName)
                flatHeaders.add(headerValue)
            }
        }

        val reqConfig = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        // The callbacks run on an OkHttp thread, so UI work goes through the handlers and
        // postValue instead of touching views directly.
        reqConfig
            .newCall(Request.Builder().headers(Headers.headersOf(*flatHeaders.toTypedArray())).url(uri).build())
            .enqueue(this)
        // The loading indicator stays shown until onFailure or onResponse posts loading = false.
        uiViewModel?.loadingState?.postValue(LoadingInfos(loading = true, description = "Recupero promemoria appuntamento"))
    }

    /**
     * Null until getDocumentPDF first runs; until then the callbacks show nothing.
     */
    private var mHandler: Handler? = null
    private var succesHandler: Handler? = null
    /**
     * Overwritten by every response, including error responses.
     */
    private var responseBody: ByteArray? = null

    override fun onFailure(call: Call, e: IOException) {
        mHandler?.obtainMessage()?.sendToTarget()
        uiViewModel?.loadingState?.postValue(LoadingInfos(loading = false))
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read whole into memory before any handler is signalled, so the success
        // handler finds it already in responseBody.
        // A connection lost while the body is read takes the failure path, as a failed call does.
        responseBody = try { response.body?.bytes() } catch (e: IOException) { onFailure(call, e); return }
        // Only exactly 200 counts as success; any other code, including other 2xx codes, shows the
        // error dialog.
        if (response.code != 200) {
            mHandler?.obtainMessage()?.sendToTarget()
        }else {
            succesHandler?.obtainMessage()?.sendToTarget()
        }
        // Posted on both branches so the loading state is always cleared.
        uiViewModel?.loadingState?.postValue(LoadingInfos(loading = false))
    }

}
