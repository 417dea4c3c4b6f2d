/*
 * Builds the navigation actions that leave the reservations screen, and only the payment action
 * carries an argument while the others are bare action IDs. The constructor is private, so callers
 * go through the companion factories.
 */
package calvidex.it.ersalute.ui.reservations

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import java.io.Serializable

class ReservationsFragmentDirections private constructor() {
  private data class ActionReservationFragmentToPaymentFragment(
    val reservation: AvailabilitiesInfos? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_reservationFragment_to_paymentFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The argument type is tested at run time: a Parcelable type is stored with putParcelable,
      // otherwise a Serializable one with putSerializable, and if it is neither the bundle stays
      // empty. A null reservation is stored as a null value under the same key.
      if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putParcelable("reservation", this.reservation as Parcelable?)
      }
      else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putSerializable("reservation", this.reservation as Serializable?)
      }
      return result
    }
  }

  companion object {
    fun goToNewReservation(): NavDirections = ActionOnlyNavDirections(R.id.goToNewReservation)

    fun goToCancelReservation(): NavDirections =
        ActionOnlyNavDirections(R.id.goToCancelReservation)

    fun goToYourReservations(): NavDirections = ActionOnlyNavDirections(R.id.goToYourReservations)

    fun actionReservationFragmentToPaymentFragment(reservation: AvailabilitiesInfos? = null): NavDirections =
        ActionReservationFragmentToPaymentFragment(reservation)
  }
}
