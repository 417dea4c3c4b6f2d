/*
 * Builds the NavDirections for the three moves away from the reservations screen. The
 * new-reservation action and the self action carry no arguments. The detail action may carry a
 * reservation in its argument Bundle, under the key "reservation".
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable

class YourReservationsFragmentDirections private constructor() {
  private data class GoToReservationsDetail(
    val reservation: AvailabilitiesInfos? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.goToReservationsDetail

    override fun getArguments(): Bundle {
      val result = Bundle()
      // This is checked at runtime on the class. If AvailabilitiesInfos implements neither
      // Parcelable nor Serializable, the Bundle stays empty. A null reservation is stored as a
      // null value under the key.
      if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putParcelable("reservation", this.reservation as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
        result.putSerializable("reservation", this.reservation as Serializable?)
      }
      return result
    }
  }

  companion object {
    fun goToNewReservation(): NavDirections = ActionOnlyNavDirections(R.id.goToNewReservation)

    /**
     * The fragment calls this without an argument, so the detail screen receives null here.
     */
    fun goToReservationsDetail(reservation: AvailabilitiesInfos? = null):
        NavDirections = GoToReservationsDetail(reservation)

    fun actionYourReservationsFragmentSelf(): NavDirections =
        ActionOnlyNavDirections(R.id.action_yourReservationsFragment_self)
  }
}
