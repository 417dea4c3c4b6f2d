/*
 * Shows a recap of the reservations just made and lets the user download each one's PDF or go on
 * to payment. When the activity-scoped NewReservationViewModel publishes the make-reservation
 * bundle, its Encounter entries become AvailabilitiesInfos in a ViewPager2 carousel. The
 * carousel's adapter gets two callbacks: one builds a document URL and calls getDocumentPDF, the
 * other navigates to the payment step for the current use case. getDocumentPDF sets up two
 * main-thread handlers before enqueueing an OkHttp call with this fragment as Callback, and the
 * downloaded bytes pass to them through the responseBody field. A separate button asks for
 * services and, when they arrive, switches the use case and returns to step 1.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.ViewPagerReservationRecapAdapter
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.toPx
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
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Encounter

/**
 * The fragment implements OkHttp's Callback so it receives download results itself; the handler
 * fields carry those results from OkHttp's thread back to the main thread.
 */
class ReservationRecapFragment : BaseFragment(), Callback {

    /**
     * Rebuilt from empty on every make-reservation event and then handed to the adapter.
     */
    var reservations = mutableListOf<AvailabilitiesInfos>()
    /**
     * Taken from the activity's ViewModelProvider, so it is the activity-scoped instance rather
     * than one owned by this fragment.
     */
    var reservationViewModel: NewReservationViewModel? = null

    /**
     * Shows the error dialog; stays null until getDocumentPDF has run, and the safe calls then
     * send nothing.
     */
    private var mHandler: Handler? = null
    private var succesHandler: Handler? = null
    /**
     * Written by onResponse on OkHttp's thread and read by succesHandler on the main thread.
     */
    private var responseBody: ByteArray? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_reservation_end, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an attached activity, no observers or click listener are registered.
        activity?.let {
            reservationViewModel = ViewModelProvider(
                it,
                AndroidViewModelFactory()
            ).get(NewReservationViewModel::class.java)

            // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed.
            reservationViewModel?.getMakeReservationState()?.observe(viewLifecycleOwner, object :
                Observer<Event<FHIRBundle>> {
                override fun onChanged(state: Event<FHIRBundle>) {
                    reservations = mutableListOf()
                    // Only Encounter resources are kept and other entry types are skipped; the
                    // non-null assertion requires every event to carry a bundle.
                    state.value!!.getEntries().forEach {
                        (it.resource as? Encounter)?.let { encounter ->
                            reservations.add(
                                AvailabilitiesInfos(
                                    encounter,
                                    links = it.links
                                )
                            )
                        }
                    }
                        // Setup reservations view pager
                        view.findViewById<ViewPager2>(R.id.card_header).apply {
                            // toPx converts 30 to pixels; the transformer uses this value to pull
                            // side pages toward the centre.
                            val offsetPx = 30.toPx()
                            val pageMarginPx = 0.toPx()

                            clipToPadding = false
                            clipChildren = false
                            // With clipping off and three pages kept offscreen, the neighbouring
                            // cards stay drawn at the sides of the current one.
                            offscreenPageLimit = 3

                            setPageTransformer { page, position ->

                                val viewPager = page.parent.parent as ViewPager2
                                // When pageMarginPx is 0, each page moves by position times minus
                                // twice offsetPx. The page at position 1 is pulled back by 2 *
                                // offsetPx toward the centre, and the page at -1 is pushed
                                // forward by the same amount.
                                val offset = position * -(2 * offsetPx + pageMarginPx)

                                // Every page gets the same elevation, whatever its position.
                                page.elevation = 12.toPx().toFloat()

                                // Scale is based on the page's position relative to the pager center
                                val parentCenterX =
                                    page.left - viewPager.scrollX + page.measuredWidth / 2
                                val viewPagerCenterX =
                                    viewPager.measuredWidth / 2
                                val distance = parentCenterX - viewPagerCenterX
                                val scaleFactor = 0.38F
                                // Worked example: a centred page has distance 0, so scale is 1 - 0
                                // - 0.2 = 0.8. A page one pager-width off centre has scale 1 -
                                // 0.38 - 0.2 = 0.42.
                                val scale = 1 - abs(
                                    (scaleFactor * distance) / viewPager.measuredWidth
                                ) - 0.2F
                                // The scale reaches 0 only beyond about 2.1 pager widths; past
                                // that the page keeps its previous scale.
                                if (scale > 0) {
                                    page.scaleX = scale
                                    page.scaleY = scale
                                }

                                when (viewPager.orientation) {
                                    ViewPager2.ORIENTATION_HORIZONTAL -> {
                                        // In right-to-left layouts the sign is flipped, so side
                                        // pages still move toward the centre.
                                        if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL)
                                            page.translationX = -offset
                                        else
                                            page.translationX = offset
                                    }
                                    else -> page.translationY = offset
                                }
                            }

                            // The headers are built once per event and captured by the PDF
                            // callback. X-Auth falls back to an empty string when there is no
                            // activity or the lookup gives null.
                            val extras = mapOf(
                                "X-App-Id" to getString(R.string.app_id),
                                "X-App-Version" to getString(R.string.app_version),
                                "X-Auth" to (this@ReservationRecapFragment.activity?.let {
                                    getAccountData(
                                        it,
                                        "authorization"
                                    )
                                } ?: ""),
                                "Content-Type" to "application/pdf"
                            )

                            // Reservations adapter
                            adapter = ViewPagerReservationRecapAdapter(reservations, {res ->
                                val href =
                                    getString(R.string.base_url_trimmed) +
                                            res.getDocumentLink("http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app")

                                // The URL is the trimmed base URL followed by the reservation's
                                // document link for the given relation.
                                getDocumentPDF(href, extras)
                            }, {
                                // Go to the payment step for the selected reservation
                                findNavController().navigate(when (reservationViewModel?.getUseCase()) {
                                    // Each use case has its own navigation action; any other use
                                    // case, null included, takes the step5-to-paymentFragment5
                                    // action.
                                    NewReservationViewModel.UseCase.SPORT -> R.id.action_step5_to_paymentFragment2
                                    NewReservationViewModel.UseCase.LP_PRACTITIONER -> R.id.action_step_recap_to_paymentFragment3
                                    NewReservationViewModel.UseCase.ORDERSSN -> R.id.action_step_5_to_paymentFragment4
                                    else -> R.id.action_step5_to_paymentFragment5
                                }, Bundle().apply {
                                    // The reservation the adapter passes back travels to the
                                    // payment step as a Parcelable under "reservation".
                                    putParcelable("reservation", it)
                                })

                            })
                        }

                        // With no selected user, both header TextViews get null text.
                        val selectedUser = uiViewModel?.selectedUser?.value
                        requireView().findViewById<TextView>(R.id.text_name).text = selectedUser?.getUserFullName()
                        requireView().findViewById<TextView>(R.id.text_fiscalcode).text = selectedUser?.getUserId()
                    // The event is marked complete only after the carousel and header are set up.
                    state.complete()
                    uiViewModel?.setCurrentSelectedUser()
                }
            })

            // The organization qualifies when its contained resources hold a Basic with a coding
            // in the given system and code "12"; the first such Basic is taken.
            val pickedOrg = reservationViewModel?.peekSelectedOrganization()
            val containedCenterFuncMedSportas = (pickedOrg?.contained?.firstOrNull{
                (it as? Basic)?.code?.coding?.firstOrNull{ coding ->
                    coding.system == "http://progetto-sole.it/fhir/funzionalita_azienda"
                }?.code == "12"
            } as? Basic)
            // The sport section needs both the SPORT use case and that Basic; either one alone
            // hides it.
            val useMedicinaSportiva = reservationViewModel?.getUseCase() == NewReservationViewModel.UseCase.SPORT && containedCenterFuncMedSportas != null

            requireView().findViewById<Group>(R.id.group_med_sport).visibility = if (useMedicinaSportiva) View.VISIBLE else View.GONE
            // The listener is set even when the group is hidden.
            requireView().findViewById<AppCompatButton>(R.id.button_med_sport).setOnClickListener {
                reservationViewModel?.run {
                    // The performance code comes from the first coding in the primary-service
                    // system of the first selected service, or is null.
                    val performanceForMedSport = peekSelectedService()?.firstOrNull()?.code?.coding?.firstOrNull{
                        it.system == "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione"
                    }?.code
                    val disciplineForMedSport = "11"
                    getServices("01",
                        null,
                        performanceForMedSport,
                        disciplineForMedSport,
                        peekSelectedOrganization()?.identifier?.firstOrNull()?.value ?: "")
                }
            }

            // Only pending events are acted on. Completing the event before navigating marks it
            // handled, so the isPending check skips the event when it is delivered again.
            reservationViewModel?.getServicesState()?.observe(viewLifecycleOwner, object : Observer<Event<FHIRBundle>> {
                override fun onChanged(event: Event<FHIRBundle>) {
                    if(event.isPending()){
                        event.complete()
                        // The use case changes before navigating, so step 1 starts under SPORT2.
                        reservationViewModel?.setUseCase(NewReservationViewModel.UseCase.SPORT2)
                        findNavController().navigate(R.id.action_step5_to_step1)
                    }
                }
            })
        }
    }

    /**
     * A null use case, or one not listed, gets the generic string resource.
     */
    override fun getToolbarTitle() = when(reservationViewModel?.getUseCase()){
        NewReservationViewModel.UseCase.LA -> "Nuova prenotazione in libero accesso"
        NewReservationViewModel.UseCase.SP -> "Nuova prenotazione di sanità pubblica"
        NewReservationViewModel.UseCase.LP_PRACTITIONER, NewReservationViewModel.UseCase.LP_SERVICE -> "Nuova prenotazione in LP"
        NewReservationViewModel.UseCase.SPORT -> "Nuova prenotazione di medicina sportiva"
        else -> getString(R.string.new_reservation_label)
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    /**
     * Each call replaces both handlers and builds a new OkHttp client with 60-second connect and
     * read timeouts.
     */
    fun getDocumentPDF(href: String, headers: Map<String, String>?) {
        mHandler = object : Handler(Looper.getMainLooper()) {

            override fun handleMessage(msg: Message) {
                // With no context, the failure is dropped without a dialog.
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage("Si è verificato un errore")
                        .setPositiveButton("Ok") { dialog, which -> dialog.dismiss() }
                        .create()
                        .show()
                }
            }
        }

        succesHandler = object : Handler(Looper.getMainLooper()) {

            override fun handleMessage(msg: Message) {
                // Bytes are written only when a body was read and the fragment still has an
                // activity.
                responseBody?.let {
                    activity?.let { act ->
                        act.writeResponseBodyToDisk(it)
                    }
                }
            }
        }

        // The map is flattened into alternating name and value entries, the layout headersOf takes
        // as varargs; a null map gives no headers.
        var headersList = ArrayList<String>()
        headers?.iterator()?.forEach {
            headersList.add(it.key)
            headersList.add(it.value)
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            .headers(Headers.headersOf(*headersList.toTypedArray()))
            .url(href)
            .build()
        // enqueue returns at once, and onFailure or onResponse later runs on an OkHttp worker
        // thread.
        client.newCall(request).enqueue(this)
        // Set at once (not posted), so a quick failure's posted "off" can't land before it.
        uiViewModel?.loadingState?.value = LoadingInfos(true, "Recupero promemoria appuntamento")
    }

    /**
     * This runs off the main thread, so the dialog goes through the handler and the loading flag
     * through postValue.
     */
    override fun onFailure(call: Call, e: IOException) {
        mHandler?.obtainMessage()?.sendToTarget()
        uiViewModel?.loadingState?.postValue(LoadingInfos(false))
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read in full and kept in a field before the status check. succesHandler
        // reads this field later on the main thread.
        // A connection lost while the body is read takes the failure path, as a failed call does.
        responseBody = try { response.body?.bytes() } catch (e: IOException) { onFailure(call, e); return }
        // Any status other than 200, other 2xx codes included, shows the error dialog, and the
        // bytes already kept in responseBody are not written.
        if (response.code != 200) {
            mHandler?.obtainMessage()?.sendToTarget()
        } else {
            succesHandler?.obtainMessage()?.sendToTarget()
        }
        // The loading flag is cleared after either branch.
        uiViewModel?.loadingState?.postValue(LoadingInfos(false))
    }
}
