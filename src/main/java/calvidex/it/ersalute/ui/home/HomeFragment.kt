/*
 * Drives the home screen: it sets up a paged card carousel, then shows either a logged-out state
 * with login and payments or a logged-in state with the selected user and their reservations. In
 * the logged-in state, data comes through chained observers on activity-scoped view models. A
 * pending current user triggers a profile request, a profile without missing consents triggers a
 * reservation request, and the reservations fill the carousel. The documents button chains
 * documents, favourites and archived documents before opening the documents screen, while the
 * prescriptions button opens its screen after the first result.
 */
package calvidex.it.ersalute.ui.home

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.ui.adapters.HomeLoginAdapter
import calvidex.it.ersalute.ui.adapters.HomeReservationAdapter
import calvidex.it.ersalute.ui.fse.documents.DocumentsViewModel
import calvidex.it.ersalute.ui.reservations.newReservation.NewReservationViewModel
import calvidex.it.ersalute.utils.ErButton
import calvidex.it.ersalute.utils.CircularTextView
import calvidex.it.ersalute.utils.isLogged
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.utils.toPx
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2

import kotlin.math.abs

class HomeFragment : BaseFragment() {

    /**
     * This is set on each button press, before the request, and read when the shared documents
     * result arrives. It is kept in the saved state, so a recreated screen reads the same one.
     */
    private var useCase: UseCase = UseCase.DOCUMENTS

    /**
     * The view is returned unattached, since the fragment manager adds it to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restores the branch chosen before recreation; the only names ever saved come from the
        // enum itself, so valueOf finds a match.
        savedInstanceState?.getString("useCase")?.let { useCase = UseCase.valueOf(it) }

        val pager = view.findViewById<ViewPager2>(R.id.viewPager)

        // With a zero margin the per-position shift depends only on offsetPx.
        val pageMarginPx = 0.toPx()
        val offsetPx = 30.toPx()

        // Unclipped padding and children, plus up to three retained pages on each side, keep the
        // shifted neighbours drawn beside the current page.
        pager.apply {
            clipToPadding = false
            clipChildren = false
            offscreenPageLimit = 3

            // A page's parent is the pager's internal RecyclerView, whose parent is the ViewPager2
            // itself.
            setPageTransformer { page, position ->

                val viewPager = page.parent.parent as ViewPager2

                // Position is the page's distance from the current one in page widths, so a page
                // at position 1 is shifted back by twice offsetPx and its edge shows beside the
                // centred page.
                val offset = position * -(2 * offsetPx + pageMarginPx)

                page.elevation = 12.toPx().toFloat()
                // Scale drops with the distance between the page centre and the pager centre: a
                // centred page gets 1 - 0 - 0.2 = 0.8, and a full-width page one width away gets 1
                // - 0.38 - 0.2 = 0.42.
                val scale = 1 - abs(
                    (page.left  - viewPager.scrollX
                            + page.measuredWidth / 2
                            - viewPager.measuredWidth / 2) * 0.38f / viewPager.measuredWidth
                ) - 0.2f
                // Far pages would get a zero or negative scale, so they keep their previous scale
                // instead.
                if (scale > 0) {
                    page.scaleX = scale
                    page.scaleY = scale
                }
                if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                    // In a right-to-left layout the horizontal shift is mirrored.
                    page.translationX =
                            if (ViewCompat.getLayoutDirection(viewPager) == ViewCompat.LAYOUT_DIRECTION_RTL) -offset else offset
                } else {
                    page.translationY = offset
                }
            }
        }

        (view.findViewById(R.id.root_home) as? ConstraintLayout)?.let { root ->
            if (isLogged(requireContext())) {
                // The state is chosen once, when the view is created; a login change while this
                // view exists shows only after the view is rebuilt.
                setStateLogged(root)
            } else {
                setStateLoggedOut(root)
            }
        }

        // The view model is scoped to the activity, so the use case and selections set below stay
        // in the same instance that other screens of this activity get.
        val newResViewModel = ViewModelProvider(
            requireActivity(),
            AndroidViewModelFactory()
        ).get(NewReservationViewModel::class.java)
        requireView().findViewById<ErButton>(R.id.home_button_vaccine)?.setOnSingleClickListener {
            // The fetched services are not read here; their arrival only starts the flow below.
            newResViewModel.getServices("03")
        }

        // The flags are set, and the chosen service and practitioner cleared, before navigating.
        // Completing the event afterwards stops a re-delivered value from opening the flow again.
        newResViewModel.getServicesState().observe(viewLifecycleOwner) { oEvent ->
            if (oEvent.isPending()) {
                uiViewModel?.setVaccineRequest()
                newResViewModel.setUseCase(NewReservationViewModel.UseCase.SP)
                newResViewModel.setSelectedService(emptyList())
                newResViewModel.setSelectedPractitioner(null)
                findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToStepFragment(R.navigation.new_res_from_service_graph))
                oEvent.complete()
            }
        }
    }

    /**
     * The logged-in group is made INVISIBLE here but GONE in the logged-in state. In this file,
     * the payments button gets its listener only in this state.
     */
    private fun setStateLoggedOut(root: ConstraintLayout) {
        root.apply {
            findViewById<Group>(R.id.group_logged)?.visibility = View.INVISIBLE
            findViewById<Group>(R.id.group_logged_out)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.home_user_name_value)?.setText(R.string.welcome_exclamation_label)
            findViewById<ViewPager2>(R.id.viewPager)?.let { pager ->
                pager.adapter = HomeLoginAdapter {
                    pager.findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToChooseLoginFragment())
                }
            }
            findViewById<ErButton>(R.id.home_button_payments)?.setOnSingleClickListener {
                root.findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToPaymentFragment())
            }
        }
    }

    private fun setStateLogged(root: ConstraintLayout) {
        root.apply {
            findViewById<Group>(R.id.group_logged)?.visibility = View.VISIBLE
            findViewById<Group>(R.id.group_logged_out)?.visibility = View.GONE

            // The switch-user listener is set again on each emitted user, so it exists only once a
            // user has been selected.
            uiViewModel?.selectedUser?.observe(viewLifecycleOwner) { user ->
                findViewById<CircularTextView>(R.id.home_user)?.text = user.getUserInitials()
                findViewById<TextView>(R.id.home_user_name_value)?.text = user.getUserName()
                findViewById<ImageView>(R.id.home_switch_user)?.setOnSingleClickListener {
                    showChangeUserDialog()
                }
            }

            // Without an attached activity, none of the logged-in data flows below are wired.
            activity?.let { modelStoreOwner ->
                val userViewModel = ViewModelProvider(
                    modelStoreOwner,
                    AndroidViewModelFactory()
                ).get(UserViewModel::class.java)

                val documentsViewModel = ViewModelProvider(
                    modelStoreOwner,
                    AndroidViewModelFactory()
                ).get(DocumentsViewModel::class.java)


                val pager = findViewById<ViewPager2>(R.id.viewPager)

                // The adapter is rebuilt on each emission. A null or empty list gives a single
                // blank placeholder item whose click starts a new reservation; otherwise a click
                // opens the detail of the tapped availability.
                userViewModel.reservationState.observe(viewLifecycleOwner) { event ->
                    pager.adapter = if (event.value.isNullOrEmpty()) {
                        HomeReservationAdapter(
                            dataset = listOf(AvailabilitiesInfos()),
                            isEmptyState = true
                        ) { _ ->
                            pager.findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToNewReservationFragment())
                        }
                    } else {
                        HomeReservationAdapter(
                            dataset = event.value
                        ) { availability ->
                            pager.findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToReservationsDetailFragment(availability))
                        }
                    }
                    // Completing the current user event here ends the sequence of current user,
                    // then profile, then reservations. The current user observer below stops
                    // re-requesting the profile only after reservations arrive.
                    if (event.isPending()) { event.complete(); uiViewModel?.currentUser?.value?.complete() }
                }

                userViewModel.reservationsLoadingState.observe(viewLifecycleOwner) { loadingInfos ->
                    findViewById<ProgressBar>(R.id.homeLoadingProgress)?.visibility =
                        if (loadingInfos.loading) View.VISIBLE else View.GONE
                }

                uiViewModel?.currentUser?.observe(viewLifecycleOwner) { oUser ->
                    if (oUser.isPending()) { uiViewModel?.setSelectedUser(oUser.value); userViewModel.getUserProfile(oUser.value.getUserId()) }
                }

                findViewById<ErButton>(R.id.home_button_documents)?.setOnSingleClickListener {
                    useCase = UseCase.DOCUMENTS
                    // Without a selected user the request goes out with an empty id.
                    val currentID = uiViewModel?.peekSelectedUserId() ?: ""
                    documentsViewModel.getUserDocumentsFSE(currentID)
                }

                findViewById<ErButton>(R.id.home_button_drugs)?.setOnSingleClickListener {
                    useCase = UseCase.PRESCRIPTIONS
                    val currentID = uiViewModel?.peekSelectedUserId() ?: ""
                    documentsViewModel.getUserDocumentsFSE(currentID, idMenu = "PRESCRIZIONI_FARMA_EROGABILI") }

                findViewById<ErButton>(R.id.home_button_monitoring)?.setOnSingleClickListener {
                    root.findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToMonitoringListFragment())
                }

                // The branch follows the button pressed last. For documents the event stays
                // pending until the archived result arrives; prescriptions need only this result.
                documentsViewModel.documentsFSEstate.observe(viewLifecycleOwner) { event ->
                    if (event.isPending()) {
                        when (useCase) {
                            UseCase.DOCUMENTS -> {
                                val currentID = uiViewModel?.peekSelectedUserId() ?: ""
                                documentsViewModel.getFavoriteUserDocumentsFSE(currentID)
                            }
                            UseCase.PRESCRIPTIONS -> { root.findNavController().navigate(HomeFragmentDirections.actionHomeFragmentToFsePrescriptionsFragment()); event.complete() }
                        }
                    }
                }

                // This event is left pending and is completed together with the others once
                // archived documents arrive.
                documentsViewModel.favoriteDocumentFSEState.observe(viewLifecycleOwner) { favoritesState ->
                    if (favoritesState.isPending()) {
                        val currentID = uiViewModel?.peekSelectedUserId() ?: ""
                        documentsViewModel.getArchivedUserDocumentsFSE(currentID)
                    }
                }

                documentsViewModel.archivedDocumentsFSEstate.observe(viewLifecycleOwner) {
                    if (it.isPending()) {
                        root.findNavController()
                            .navigate(HomeFragmentDirections.actionHomeFragmentToFseDocumentsFragment())

                        // All three chained events are completed together, after navigating, so
                        // their observers skip the old values when they are re-attached.
                        documentsViewModel.documentsFSEstate.value?.complete()
                        documentsViewModel.favoriteDocumentFSEState.value?.complete()
                        it.complete()
                    }
                }

                userViewModel.profileState.observe(viewLifecycleOwner) { userEvent ->
                    if (userEvent.isPending()) {
                        // A null flag counts as false. On missing consents the event stays pending
                        // and no reservations are requested.
                        if (userEvent.value.payload.consensiMancanti == true) {
                            root.findNavController().navigate(HomeFragmentDirections.goToConsensiMancantiHome())
                        } else {
                            userEvent.complete()
                            uiViewModel?.updateCurrentSelectedUser(userFse = userEvent.value.payload)

                            // Missing tax code or AUSL values are sent as empty strings.
                            val codiceFiscale = userEvent.value.payload.codiceFiscale ?: ""
                            val idRegione = uiViewModel?.peekSelectedUser()?.getAuslAssistenza() ?: ""

                            userViewModel.getReservation(codiceFiscale, idRegione, false)
                        }
                    }
                }

                findViewById<TextView>(R.id.home_reservation_info)?.setOnSingleClickListener {
                    AlertDialog.Builder(root.context)
                        .setMessage(R.string.home_reservations_info_dialog)
                        .setPositiveButton("Ok") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
                }
            }
        }
    }

    /**
     * Any earlier dialog under the same tag is removed in the same transaction, so only one is
     * shown. The back stack entry lets Back close it.
     */
    private fun showChangeUserDialog() {
        val ft: FragmentTransaction = parentFragmentManager.beginTransaction()
        val prev = parentFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        val dialogFragment = ChangeUserDialogFragment()
        dialogFragment.show(ft, "dialog")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is read back in onViewCreated.
        outState.putString("useCase", useCase.name)
    }

    override fun hasToShowBottomBar(): Boolean { return true }

    /**
     * These values pick which screen the shared documents result leads to.
     */
    enum class UseCase {
        DOCUMENTS, PRESCRIPTIONS
    }

}
