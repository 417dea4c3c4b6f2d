/*
 * Builds the navigation directions for leaving the reservation detail screen toward modifying,
 * cancelling or paying for a reservation, or returning to the reservation screen. Callers use only
 * the companion functions. Cancel and return carry no arguments. Modify and payment wrap their
 * values in private classes that pack them into a Bundle under "reservation", plus "graph_id" for
 * modify.
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable

class ReservationsDetailFragmentDirections private constructor() {
  private data class ActionReservationsDetailFragmentToStepModifyReservationFragment(
    val reservation: AvailabilitiesInfos,
    val graphId: Int
  ) : NavDirections {
    public override fun getActionId(): Int =
        R.id.action_reservationsDetailFragment_to_stepModifyReservationFragment

    public override fun getArguments(): Bundle {
      val result = Bundle()
      // Parcelable is checked before Serializable, so a type implementing both is stored as a
      // Parcelable.
      if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putParcelable("reservation", this.reservation as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putSerializable("reservation", this.reservation as Serializable)
      } else {
        // Modify requires a reservation, so an unsupported type fails here instead of navigating
        // without one.
        throw UnsupportedOperationException(AvailabilitiesInfos::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // The destination reads the graph id from the "graph_id" key.
      result.putInt("graph_id", this.graphId)
      return result
    }
  }

  private data class ActionReservationsDetailFragmentToPaymentFragment(
    val reservation: AvailabilitiesInfos? = null
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.action_reservationsDetailFragment_to_paymentFragment

    public override fun getArguments(): Bundle {
      val result = Bundle()
      // If neither interface matches, the Bundle is returned without a reservation entry. A null
      // reservation is stored as a null value under "reservation".
      if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putParcelable("reservation", this.reservation as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putSerializable("reservation", this.reservation as Serializable?)
      }
      return result
    }
  }

  public companion object {
    public fun actionReservationsDetailFragmentToStepModifyReservationFragment(
      reservation: AvailabilitiesInfos,
      graphId: Int
    ): NavDirections = ActionReservationsDetailFragmentToStepModifyReservationFragment(reservation,
        graphId)

    /**
     * Action-only directions carry just the action id and an empty argument Bundle.
     */
    public fun actionReservationsDetailFragmentToCancelYourResFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_reservationsDetailFragment_to_cancelYourResFragment)

    public
        /**
         * Omitting the reservation passes null, as shown above.
         */
        fun actionReservationsDetailFragmentToPaymentFragment(reservation: AvailabilitiesInfos? =
        null): NavDirections = ActionReservationsDetailFragmentToPaymentFragment(reservation)

    public fun actionReservationsDetailFragmentToReservationFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_reservationsDetailFragment_to_reservationFragment)
  }
}
