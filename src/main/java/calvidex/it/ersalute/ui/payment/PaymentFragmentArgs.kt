/*
 * Holds the optional reservation for the payment screen and converts it to and from a Bundle under
 * the "reservation" key. toBundle stores it as Parcelable or Serializable, depending on which
 * interface AvailabilitiesInfos implements, and checks Parcelable first. fromBundle reads it back.
 */
package calvidex.it.ersalute.ui.payment

import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import java.io.Serializable

data class PaymentFragmentArgs(
    val reservation: AvailabilitiesInfos? = null
): NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is on the class, not the instance, so a null reservation is still stored under
        // the key as null.
        if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
            result.putParcelable("reservation", this.reservation as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
            result.putSerializable("reservation", this.reservation as Serializable?)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PaymentFragmentArgs {
            // Uses this class's loader so the bundle can resolve app classes while reading the
            // value.
            bundle.classLoader = PaymentFragmentArgs::class.java.classLoader
            // A missing key yields null, matching the constructor default.
            val reservation : AvailabilitiesInfos? = if (bundle.containsKey("reservation")) {
                if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)
                    || Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)
                ) {
                    // A non-null value of another type makes this cast throw ClassCastException.
                    bundle.get("reservation") as AvailabilitiesInfos?
                } else {
                    throw UnsupportedOperationException(AvailabilitiesInfos::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                null
            }
            return PaymentFragmentArgs(reservation)
        }
    }
}
