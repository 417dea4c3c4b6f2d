/*
 * Builds the navigation direction from the recap screen to a payment destination, carrying an
 * optional reservation as its only argument. The private action class can be created only through
 * the companion factory, and its bundle stores the reservation under "reservation" in whichever
 * form AvailabilitiesInfos supports.
 */
package calvidex.it.ersalute.ui.reservations.modifyReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import java.io.Serializable

class ModifyReservationRecapFragmentDirections private constructor() {
  private data class ActionStep4ToPaymentFragment6(
    val reservation: AvailabilitiesInfos? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_step_4_to_paymentFragment6

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      // The test is on the class, not the value, so a null reservation is still stored when the
      // type matches; if the class implements neither interface, the bundle is empty.
      if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putParcelable("reservation", this.reservation as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putSerializable("reservation", this.reservation as Serializable?)
      }
      return result
    }
  }

  companion object {
    fun actionStep4ToPaymentFragment6(reservation: AvailabilitiesInfos? = null): NavDirections =
        ActionStep4ToPaymentFragment6(reservation)
  }
}
