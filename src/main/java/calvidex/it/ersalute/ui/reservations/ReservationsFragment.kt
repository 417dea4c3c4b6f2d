/*
 * Shows the reservations menu and sends each button to its screen, with two of the routes going
 * through view-model requests first. The view models come from the host activity, and their
 * LiveData is observed against this fragment's view lifecycle. The "your reservations" button asks
 * for organizations; when that state is pending the fragment asks for the selected user's
 * reservations, and when that state is pending it navigates. The "new reservation" button calls
 * getUser(true) and navigates once the user check state is pending. Three of the four buttons
 * first require stored authorization data and otherwise send the user to the login screen.
 */
package calvidex.it.ersalute.ui.reservations

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.reservations.newReservation.NewReservationViewModel
import calvidex.it.ersalute.ui.reservations.yourReservations.YourReservationViewModel
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.ErButton
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

import com.google.android.material.snackbar.Snackbar

class ReservationsFragment : BaseFragment() {

    /**
     * Both stay null if the fragment has no activity when the view is created, and then none of
     * the listeners below are set either.
     */
    private var viewModel: YourReservationViewModel? = null
    private var newReservationViewModel: NewReservationViewModel? = null

    override fun getToolbarTitle(): String = getString(R.string.reservations_label)
    /**
     * There is no extra toolbar action: the returned lambda does nothing.
     */
    override fun userAction(): () -> Unit = {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_reservations, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inside this block this is the host activity, which is why the fragment's view is reached
        // through this@ReservationsFragment.
        activity?.run {

            // Scoped to the activity rather than the fragment, so the same instances and their
            // states outlive this view and are shared with any fragment of the activity that asks
            // for them.
            viewModel =
                ViewModelProviders.of(this, AndroidViewModelFactory()).get(
                    YourReservationViewModel::class.java
                )

            newReservationViewModel =
                ViewModelProviders.of(this, AndroidViewModelFactory()).get(
                    NewReservationViewModel::class.java
                )

            // Second step of the new-reservation flow: getUser(true) from the button below sets
            // this state, and a pending value is completed before navigating.
            newReservationViewModel?.getUserCheckState()?.observe(viewLifecycleOwner, Observer {

                if (it.isPending()) {
                    it.complete()

                    findNavController().navigate(ReservationsFragmentDirections.goToNewReservation())
                }
            })

            // Second step of the your-reservations flow: once organizations are loaded,
            // reservations are requested for the selected user. With no selected user both
            // arguments become empty strings, and the call is still made.
            viewModel?.getOrganizationState()?.observe(
                viewLifecycleOwner,
                Observer {
                    if (it.isPending()) {
                        it.complete()
                        viewModel?.getReservation(
                            uiViewModel?.peekSelectedUserId()?:"",
                            uiViewModel?.peekSelectedUser()?.getAuslAssistenza() ?: ""
                        )
                    }
                })

            // Last step: the reservation result is not read here and only triggers opening the
            // your-reservations screen.
            viewModel?.getYourReservationState()?.observe(
                viewLifecycleOwner,
                Observer {
                    if (it.isPending()) {
                        it.complete()
                        findNavController().navigate(ReservationsFragmentDirections.goToYourReservations())

                    }
                })

            // The view is the one just inflated, since onViewCreated runs after onCreateView
            // returned it.
            this@ReservationsFragment.view!!.findViewById<ErButton>(R.id.button_your_reservations).setOnSingleClickListener {
                // A null authorization entry means logged out. If no user is selected or it has no
                // userFHIR, the apply block is skipped and the click does nothing.
                if (getAccountData(requireContext(), "authorization") != null) {
                    uiViewModel?.peekSelectedUser()?.userFHIR?.apply {
                        viewModel?.getOrganizations(this)
                    }
                } else {
                    Snackbar.make(
                        requireActivity().findViewById<ConstraintLayout>(R.id.activity_root),
                        "Effettuare l'accesso",
                        Snackbar.LENGTH_LONG
                    ).show()
                    // Popping up to the login destination inclusively removes any earlier login
                    // entry before pushing a new one, so repeated clicks do not stack login
                    // screens.
                    findNavController().navigate(
                        R.id.chooseLoginFragment,
                        null,
                        NavOptions.Builder().setPopUpTo(R.id.chooseLoginFragment, true).build()
                    )
                }
            }
            this@ReservationsFragment.view!!.findViewById<ErButton>(R.id.button_new_reservation).setOnSingleClickListener {
                if (getAccountData(requireContext(), "authorization") != null) {
                    // Navigation does not happen here; it waits for the observer above to see a
                    // pending user check state.
                    newReservationViewModel?.getUser(true)
                } else {
                    Snackbar.make(
                        requireActivity().findViewById<ConstraintLayout>(R.id.activity_root),
                        "Effettuare l'accesso",
                        Snackbar.LENGTH_LONG
                    ).show()
                    findNavController().navigate(
                        R.id.chooseLoginFragment,
                        null,
                        NavOptions.Builder().setPopUpTo(R.id.chooseLoginFragment, true).build()
                    )
                }
            }

            this@ReservationsFragment.view!!.findViewById<ErButton>(R.id.button_cancel_reservation).setOnSingleClickListener {

                if (getAccountData(requireContext(), "authorization") != null) {
                    // Unlike the other two guarded buttons, this one navigates at once without a
                    // view-model request.
                    findNavController().navigate(ReservationsFragmentDirections.goToCancelReservation())
                } else {
                    Snackbar.make(
                        requireActivity().findViewById<ConstraintLayout>(R.id.activity_root),
                        "Effettuare l'accesso",
                        Snackbar.LENGTH_LONG
                    ).show()
                    findNavController().navigate(
                        R.id.chooseLoginFragment,
                        null,
                        NavOptions.Builder().setPopUpTo(R.id.chooseLoginFragment, true).build()
                    )
                }
            }

            // No login check here, and no reservation is passed, so the payment destination gets a
            // null reservation argument.
            this@ReservationsFragment.view!!.findViewById<ErButton>(R.id.card_payment).setOnSingleClickListener {
                findNavController().navigate(ReservationsFragmentDirections.actionReservationFragmentToPaymentFragment())
            }
        }
    }
}
