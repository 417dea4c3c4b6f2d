/*
 * Carries the reservation and the nested navigation graph id into the fragment through a Bundle,
 * under the keys "reservation" and "graph_id". toBundle and fromBundle must use the same keys.
 * Both arguments are required: fromBundle throws IllegalArgumentException when a key is missing or
 * the reservation is null. It throws UnsupportedOperationException when the reservation type is
 * neither Parcelable nor Serializable.
 */
package calvidex.it.ersalute.ui.steps

import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import java.io.Serializable

data class StepModifyReservationFragmentArgs(
    val reservation: AvailabilitiesInfos,
    val graphId: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check runs on the class at runtime, and Parcelable wins when the type implements
        // both.
        if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
            result.putParcelable("reservation", this.reservation as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
            result.putSerializable("reservation", this.reservation as Serializable)
        } else {
            throw UnsupportedOperationException(AvailabilitiesInfos::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putInt("graph_id", this.graphId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): StepModifyReservationFragmentArgs {
            // The bundle is given this class's loader so the app's reservation class can be found
            // when it is restored.
            bundle.classLoader = StepModifyReservationFragmentArgs::class.java.classLoader
            val __reservation : AvailabilitiesInfos
            if (bundle.containsKey("reservation")) {
                if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java) ||
                        Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
                    // get returns the value whichever way it was stored, so one cast covers both
                    // the Parcelable and Serializable forms.
                    __reservation = bundle.get("reservation") as AvailabilitiesInfos?
                            ?: throw IllegalArgumentException(
                                    "Argument \"reservation\" is marked as non-null but was passed a null value."
                            )
                } else {
                    throw UnsupportedOperationException(AvailabilitiesInfos::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"reservation\" is missing and does not have an android:defaultValue")
            }
            // The key check is required because getInt returns 0 for a missing key rather than
            // failing.
            if (bundle.containsKey("graph_id")) {
                val graphId : Int = bundle.getInt("graph_id")
                return StepModifyReservationFragmentArgs(__reservation, graphId)
            } else {
                throw IllegalArgumentException("Required argument \"graph_id\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
