/*
 * Shows a confirmation screen for cancelling the reservation selected in the activity-scoped
 * YourReservationViewModel, so it reads the selection made on earlier screens. The
 * selected-reservation data fills the labels, and the cancel button only opens a confirmation
 * dialog. A separate observer on the cancel state navigates to the reservation screen once that
 * state turns pending, then marks it complete.
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.UserInfos
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_confirm_cancel_reservation.view.*

import org.hl7.fhir.instance.model.Appointment

class CancelYourResFragment : BaseFragment() {

    private var reservationViewModel: YourReservationViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_cancel_reservation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // Scoping the view model to the activity returns the instance other fragments of this
            // activity also get, which is where the selected reservation comes from.
            reservationViewModel = ViewModelProviders.of(it, AndroidViewModelFactory())
                .get(YourReservationViewModel::class.java)
        }?.apply {
            reservationViewModel?.getSelectedRes()?.observe(viewLifecycleOwner, Observer {
                // Online reservations show their own id, while any other channel shows the
                // organisation's code.
                if (it.getChannelType() == "ONLINE") {
                    requireView().reservation_number_text.text = it.getIdReservation()
                } else {
                    requireView().reservation_number_text.text = it.getIdReservationOrgCode()
                }

                val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                // The reservation is expected to contain an Appointment; its absence is an error
                val appointment = it.disponibilita?.contained?.firstOrNull { it is Appointment } as Appointment
                // A missing start time falls back to the current moment for both the date and the
                // hour labels.
                val newDate = appointment.start ?: Date()
                val date = newDate.formatToDefaultString()
                val time = newDate.let { it1 -> timeFormatter.format(it1) }

                requireView().date_text.text = date
                requireView().hour_text.text = time

                var user:UserInfos? = null
                uiViewModel?.let{
                    user = it.peekSelectedUser()
                }
                // With no selected user the null name becomes the literal text "null" through
                // toString.
                val userName = user?.getUserFullName().toString()

                requireView().assisted_text.text = userName
                requireView().company_text.text = it.getOrganization()
                requireView().structure_text.text = it.getStructure()

                var services = ""
                it.listaPrestazioni?.let { it1 ->
                    for (service in it1) {
                        // Each service adds one line from its first coding's display, or an empty
                        // line, so the text ends with a newline.
                        services += (service.code.coding?.firstOrNull()?.display ?: "") + "\n"
                    }
                }
                requireView().performances_text.text = services
            })

            reservationViewModel?.getCancelReservationState()?.observe(viewLifecycleOwner, Observer {
                // Navigation happens only for a pending state, and complete() is called afterwards
                // so the same state is not acted on again.
                if (it.isPending()) {
                    uiViewModel?.setCurrentSelectedUser()
                    findNavController().navigate(CancelYourResFragmentDirections.actionCancelYourResFragmentToReservationFragment())
                    it.complete()
                }
            })


            requireView().button_cancel_reservation.setOnSingleClickListener {
                showDialog()
            }

        }
    }

    override fun getToolbarTitle(): String {
        return "Disdici prenotazione"
    }

    /**
     * Removes any earlier "dialog" fragment in the same transaction, so only one confirmation
     * dialog carries that tag, and the back stack entry lets Back close it.
     */
    private fun showDialog() {
        var ft: FragmentTransaction? = fragmentManager?.beginTransaction()
        val prev = fragmentManager?.findFragmentByTag("dialog")
        if (prev != null) {
            ft?.remove(prev)
        }
        ft?.addToBackStack(null)
        // When no fragment manager is available, no dialog is shown.
        if (ft != null) {
            val dialogFragment = ConfirmCancelDialogFragment()
            dialogFragment.show(ft, "dialog")
        }
    }
}
