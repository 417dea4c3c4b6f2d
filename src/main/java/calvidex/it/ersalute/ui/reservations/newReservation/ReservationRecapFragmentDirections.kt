/*
 * Builds the navigation action from the recap step to the payment screen, with an optional
 * reservation as its only argument.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable

class ReservationRecapFragmentDirections private constructor() {
  private data class ActionStep5ToPaymentFragment4(
    val reservation: AvailabilitiesInfos? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_step_5_to_paymentFragment4

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The check runs at runtime. AvailabilitiesInfos is stored as a Parcelable if it implements
      // that, otherwise as a Serializable. If it implements neither, the bundle is returned empty.
      // A null reservation is stored as null under the key.
      if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putParcelable("reservation", this.reservation as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putSerializable("reservation", this.reservation as Serializable?)
      }
      return result
    }
  }

  companion object {
    /**
     * The reservation defaults to null, so callers can navigate without one.
     */
    fun actionStep5ToPaymentFragment4(reservation: AvailabilitiesInfos? = null): NavDirections =
        ActionStep5ToPaymentFragment4(reservation)
  }
}
