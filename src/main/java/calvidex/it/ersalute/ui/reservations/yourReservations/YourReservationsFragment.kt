/*
 * Shows the user's reservations on two tabs and lets them pick an organization from a spinner to
 * request the reservations again. The view model, scoped to the activity, exposes two observed
 * streams. The organization bundle fills the spinner, with the remembered or assistance
 * organization placed first. The reservation list is split by regime into the two ViewPager2
 * pages. Picking a spinner item calls getReservation, and tapping a reservation stores it in the
 * view model before navigating to the detail screen.
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.ERSpinnerAdapter
import calvidex.it.ersalute.ui.adapters.ViewPagerYourReservationsAdapter
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import org.hl7.fhir.instance.model.Encounter
import org.hl7.fhir.instance.model.Organization

class YourReservationsFragment : BaseFragment() {

    /**
     * The activity is the owner, so every fragment of the same activity gets this same instance
     * and its selected reservation.
     */
    internal var viewModel: YourReservationViewModel? = null
    internal lateinit var viewpager: ViewPager2
    internal lateinit var tabs: TabLayout
    /**
     * Organization to put first in the spinner. It is replaced by the matching bundle entry, or by
     * a new entry when the user picks an organization that has an identifier.
     */
    internal var selectedOrganization: FHIRBundle.FHIREntry? = null
    private var selectedEncounter: Encounter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_your_reservations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listViewPager = listOf(
            getString(R.string.ssn_label),
            getString(R.string.freelancer_label)
        )

        // If the fragment has no activity, this block is skipped and viewModel stays null. The
        // reservation observer further down is then never registered either.
        activity?.apply {
            viewModel = ViewModelProvider(
                this,
                AndroidViewModelFactory()
            ).get(YourReservationViewModel::class.java)

            tabs = view.findViewById(R.id.tabs_your_reservations)

            viewpager = view.findViewById(R.id.view_pager_your_reservations)

            viewModel?.getOrganizationState()?.apply {
                observe(viewLifecycleOwner, object : Observer<Event<FHIRBundle>> {
                    override fun onChanged(value: Event<FHIRBundle>) {

                        // spinner entries, with the selected organization placed first
                        val selectOrganization = mutableListOf<FHIRBundle.FHIREntry>()
                        // Only Organization resources reach the spinner, in bundle order. The key
                        // is the first identifier value of the remembered organization, or else
                        // the user's assistance organization. If neither exists, the key is null,
                        // so an organization without an identifier counts as a match.
                        value.value.getEntries().forEach { item ->
                            if (item.resource is Organization) {
                                val selectedOrg = ((selectedOrganization?.resource) as? Organization)
                                val assistenceOrg = selectedOrg?.identifier?.firstOrNull()?.value
                                    ?: uiViewModel?.peekSelectedUser()?.getAuslAssistenza()

                                // Example: with key "A" and entries A, B, C, the entry A becomes
                                // selectedOrganization and the list holds B, C until A is inserted
                                // at index 0.
                                if ((item.resource as? Organization)?.identifier?.firstOrNull()?.value == assistenceOrg) {
                                    selectedOrganization = item
                                } else {
                                    selectOrganization.add(item)
                                }
                            }
                        }
                        // This also runs when nothing matched in this bundle, so an earlier
                        // remembered entry is still shown first.
                        selectedOrganization?.let {
                            selectOrganization.add(0, it)
                        }
                        val adapter = ERSpinnerAdapter(selectOrganization, requireActivity())
                        requireView().findViewById<Spinner>(R.id.spinner_selected_company).adapter = adapter
                        requireView().findViewById<Spinner>(R.id.spinner_selected_company).isSelected = false
                        // The first item is selected with no animation while no listener is
                        // attached yet.
                        requireView().findViewById<Spinner>(R.id.spinner_selected_company)
                            .setSelection(0, false)
                        // The listener is attached only after 500 ms, so the initial selection and
                        // layout pass reach no listener and do not trigger a request.
                        requireView().findViewById<Spinner>(R.id.spinner_selected_company)
                            .postDelayed(object : Runnable {
                                override fun run() {
                                    // The view is gone if the user left the screen within the delay.
                                    val root = this@YourReservationsFragment.view ?: return
                                    root.findViewById<Spinner>(R.id.spinner_selected_company)
                                        ?.onItemSelectedListener =
                                        object : AdapterView.OnItemSelectedListener {
                                            override fun onItemSelected(
                                                parent: AdapterView<*>?,
                                                view: View?,
                                                position: Int,
                                                id: Long
                                            ) {
                                                // Each spinner item is an entry holding an
                                                // Organization, so these casts hold for items built
                                                // above.
                                                val org =
                                                    (((parent?.adapter as ERSpinnerAdapter).getItem(
                                                        position
                                                    ) as FHIRBundle.FHIREntry).resource as Organization)
                                                // An organization with an identifier is requested by
                                                // that organization and remembered for the next
                                                // bundle. Otherwise the request goes without an
                                                // organization, and the remembered one stays
                                                // unchanged.
                                                if (org.hasIdentifier()) {
                                                    viewModel?.getReservation(
                                                        uiViewModel?.peekSelectedUserId() ?: "",
                                                        org
                                                    )
                                                    selectedOrganization = FHIRBundle.FHIREntry(org)
                                                } else {
                                                    viewModel?.getReservation(
                                                        uiViewModel?.peekSelectedUserId() ?: ""
                                                    )
                                                }
                                            }

                                            override fun onNothingSelected(parent: AdapterView<*>?) {

                                            }
                                        }
                                }
                            }, 500)
                        // The event is completed as soon as the spinner is prepared, before the
                        // delayed listener exists.
                        value.complete()
                    }
                })
            }
        }

        // This is registered after the activity block and observes the same view model, so it is
        // skipped when viewModel is null.
        viewModel?.getYourReservationState()?.apply {
            observe(viewLifecycleOwner, object : Observer<Event<List<AvailabilitiesInfos>>> {
                override fun onChanged(value: Event<List<AvailabilitiesInfos>>) {
                    val ssn = mutableListOf<AvailabilitiesInfos>()
                    val freelancer = mutableListOf<AvailabilitiesInfos>()

                    value.value.forEach {
                        // Regime "02" goes to the second page. Every other value, null included,
                        // goes to the first page, and order within each page is kept.
                        if (it.getRegime() == "02") {
                            freelancer.add(it)
                        } else {
                            ssn.add(it)
                        }
                    }

                    // A new adapter replaces the pages on each emission, with page titles taken
                    // from listViewPager.
                    viewpager.adapter = ViewPagerYourReservationsAdapter(
                        listViewPager,
                        ssn,
                        freelancer,
                        {
                            // The reservation travels through the shared view model. The detail
                            // direction is built without an argument.
                            viewModel?.setSelectedRes(it)
                            findNavController().navigate(
                                YourReservationsFragmentDirections
                                    .goToReservationsDetail()
                            )
                        },
                        {
                            findNavController().navigate(
                                YourReservationsFragmentDirections
                                    .goToNewReservation()
                            )
                        }
                    )
                    // A new mediator links tabs and pager for each emission. Positions 0 and 1 get
                    // the same titles as listViewPager, in the same order.
                    TabLayoutMediator(
                        tabs,
                        viewpager
                    ) { tab: TabLayout.Tab, pos: Int ->
                        viewpager.setCurrentItem(tab.position, true)
                        when (pos) {
                            0 -> tab.setText(getString(R.string.ssn_label))
                            1 -> tab.setText(getString(R.string.freelancer_label))
                        }
                    }.attach()
                    value.complete()
                }
            })
        }
    }

    /**
     * No action is provided for this screen.
     */
    override fun userAction(): () -> Unit {
        return {

        }
    }

    override fun getToolbarTitle(): String = getString(R.string.your_reservations_label)
}
