/*
 * Shows the details of the reservation found for cancellation and asks the user to confirm in a
 * dialog. The view model is taken from the activity scope, so it is the CancelReservationViewModel
 * instance shared with the other screens of the same activity. The first entry of a reservation
 * result fills the text fields, and a pending cancellation result returns the user to the
 * reservations screen.
 */
package calvidex.it.ersalute.ui.reservations.cancelReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

class ConfirmCancelFragment : BaseFragment() {

  private var reservationViewModel: CancelReservationViewModel? = null

  override fun getToolbarTitle(): String = "Disdici prenotazione"

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_confirm_cancel_reservation, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Without an activity, nothing is observed and the button gets no listener.
    activity?.let {
      reservationViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(
        CancelReservationViewModel::class.java
      )
      reservationViewModel?.reservationState?.observe(
        viewLifecycleOwner
      ) { event ->
        if (event.value.firstOrNull()?.getChannelType() == "ONLINE") {
          // se online mi faccio ritornare l'identificativo della prenotazione
          requireView().findViewById<TextView>(R.id.reservation_number_text).text =
            event.value.firstOrNull()?.getIdReservation()
        } else {
          requireView().findViewById<TextView>(R.id.reservation_number_text).text =
            event.value.firstOrNull()?.getIdReservationOrgCode()
        }
        // complete is called without checking isPending, so the fields are refilled on every
        // emission, including the last value that LiveData redelivers when the view is recreated.
        event.complete()
        requireView().findViewById<TextView>(R.id.date_text).text = event.value.firstOrNull()?.getDate()
        requireView().findViewById<TextView>(R.id.hour_text).text = event.value.firstOrNull()?.getHours()
        requireView().findViewById<TextView>(R.id.assisted_text).text =
          event.value.firstOrNull()?.getAssisted()
        requireView().findViewById<TextView>(R.id.company_text).text =
          event.value.firstOrNull()?.getOrganization()
        requireView().findViewById<TextView>(R.id.structure_text).text =
          event.value.firstOrNull()?.getStructure()
        requireView().findViewById<TextView>(R.id.performances_text).text =
          event.value.firstOrNull()?.getListServices()
      }
      reservationViewModel?.cancelReservationState?.observe(
        viewLifecycleOwner
      ) { event ->
        if (event.isPending()) {
          uiViewModel?.setCurrentSelectedUser()
          this.findNavController().navigate(ConfirmCancelFragmentDirections.actionConfirmCancelReservationFragmentToReservationFragment())
          event.complete()
        }
      }
      // The button only opens the dialog; this screen sends no cancellation request itself.
      requireView().findViewById<AppCompatButton>(R.id.button_cancel_reservation).setOnSingleClickListener {
        showDialog()
      }
    }
  }

  /**
   * Removes any fragment already tagged "dialog", so only one dialog is shown. If fragmentManager
   * is null, nothing is shown.
   */
  private fun showDialog() {
    val ft: FragmentTransaction? = fragmentManager?.beginTransaction()
    val prev = fragmentManager?.findFragmentByTag("dialog")
    if (prev != null) {
      ft?.remove(prev)
    }
    ft?.addToBackStack(null)

    // Create and show the dialog.
    ft?.let { ConfirmCancelReservationDialogFragment().show(it, "dialog") }
  }
}
