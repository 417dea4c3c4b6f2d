/*
 * Carries the optional reservation navigation argument to and from a Bundle under the key
 * "reservation". toBundle picks putParcelable or putSerializable by the interface
 * AvailabilitiesInfos implements, and fromBundle reads the value back, using null when the key is
 * absent.
 */
package calvidex.it.ersalute.ui.reservations.yourReservations

import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import java.io.Serializable

data class ReservationsDetailFragmentArgs(
    val reservation: AvailabilitiesInfos? = null
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is on the class, not the instance, so a null reservation is still stored under
        // the key; if neither interface applies, nothing is stored and fromBundle returns null.
        if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
            result.putParcelable("reservation", this.reservation as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
            result.putSerializable("reservation", this.reservation as Serializable?)
        }
        return result
    }

    companion object {

        @JvmStatic
        fun fromBundle(bundle: Bundle): ReservationsDetailFragmentArgs {
            // The bundle gets this class's loader so that a parcelled value can be unmarshalled
            // with the app's classes.
            bundle.classLoader = ReservationsDetailFragmentArgs::class.java.classLoader
            val __reservation : AvailabilitiesInfos?
            if (bundle.containsKey("reservation")) {
                if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java) ||
                    Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
                    __reservation = bundle.get("reservation") as AvailabilitiesInfos?
                } else {
                    // A present key whose type is neither Parcelable nor Serializable fails here
                    // instead of returning a wrong value.
                    throw UnsupportedOperationException(AvailabilitiesInfos::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __reservation = null
            }
            return ReservationsDetailFragmentArgs(__reservation)
        }
    }
}
