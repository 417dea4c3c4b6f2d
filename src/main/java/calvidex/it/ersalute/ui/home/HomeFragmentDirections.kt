/*
 * Builds the NavDirections objects used to navigate away from the home screen, one kind for each
 * action id. The companion functions return either a private data class, which packs its arguments
 * into a Bundle under fixed keys, or an ActionOnlyNavDirections holding only the action id when
 * the move needs no arguments. Each getArguments call builds a new Bundle from the stored fields.
 * Because the argument holders are data classes, two directions with equal arguments compare
 * equal.
 */
package calvidex.it.ersalute.ui.home

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import java.io.Serializable

/**
 * The private constructor means the class is never instantiated, so callers reach the directions
 * only through the companion functions.
 */
class HomeFragmentDirections private constructor() {
    private data class GoToLogin(val userUID: String?) : NavDirections {
        override fun getActionId(): Int = R.id.goToLogin

        override fun getArguments(): Bundle {
            val result = Bundle()
            // A null userUID is still written, so the key is present with a null value.
            result.putString("userUID", this.userUID)
            return result
        }
    }

    private data class ActionHomeFragmentToStepFragment(val graphId: Int) : NavDirections {
        override fun getActionId(): Int = R.id.action_homeFragment_to_step_fragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            // The destination reads the value under the key "graph_id", so the key must match its
            // argument name exactly.
            result.putInt("graph_id", this.graphId)
            return result
        }
    }

    private data class ActionHomeFragmentToPaymentFragment(
        val reservation: AvailabilitiesInfos? = null
    ) : NavDirections {
        override fun getActionId(): Int =
            R.id.action_homeFragment_to_paymentFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            // The check is made on the AvailabilitiesInfos class, not on the stored value. If the
            // type implements Parcelable, the value is stored as a Parcelable; otherwise, if it
            // implements Serializable, it is stored as a Serializable. If it implements neither,
            // "reservation" is left out of the Bundle. A null reservation passes either cast and
            // is stored as null.
            if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
                result.putParcelable("reservation", this.reservation as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
                result.putSerializable(
                    "reservation",
                    this.reservation as Serializable?
                )
            }
            return result
        }
    }

    private data class ActionHomeFragmentToReservationsDetailFragment(
        val reservation: AvailabilitiesInfos? = null
    ) : NavDirections {
        override fun getActionId(): Int =
            R.id.action_homeFragment_to_reservationsDetailFragment

        override fun getArguments(): Bundle {
            val result = Bundle()
            // This follows the same type-based rule as the payment direction, so both must change
            // together if the reservation type changes.
            if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
                result.putParcelable("reservation", this.reservation as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
                result.putSerializable(
                    "reservation",
                    this.reservation as Serializable?
                )
            }
            return result
        }
    }

    companion object {
        /**
         * Every call returns a new directions object that keeps the given userUID, null included.
         */
        fun goToLogin(userUID: String?): NavDirections = GoToLogin(userUID)

        fun actionHomeFragmentToStepFragment(graphId: Int): NavDirections =
            ActionHomeFragmentToStepFragment(graphId)

        fun actionHomeFragmentToCancelYourResFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_cancelYourResFragment)

        /**
         * Leaving out the reservation stores null under "reservation", as long as the type is
         * Parcelable or Serializable.
         */
        fun actionHomeFragmentToPaymentFragment(reservation: AvailabilitiesInfos? = null):
                NavDirections = ActionHomeFragmentToPaymentFragment(reservation)

        fun actionHomeFragmentToReservationsDetailFragment(reservation: AvailabilitiesInfos? = null):
                NavDirections = ActionHomeFragmentToReservationsDetailFragment(reservation)

        fun actionHomeFragmentToFseDocumentsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_fseDocumentsFragment)

        fun actionHomeFragmentToFsePrescriptionsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_fsePrescriptionsFragment)

        /**
         * Action-only directions carry no arguments, so getArguments yields an empty Bundle.
         */
        fun actionHomeFragmentToNewReservationFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_newReservationFragment)

        fun actionHomeFragmentToChooseLoginFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_chooseLoginFragment)

        fun actionHomeFragmentToMonitoringListFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_homeFragment_to_monitoringListFragment)

        fun goToConsensiMancantiHome(): NavDirections =
            ActionOnlyNavDirections(R.id.goToConsensiMancantiHome)
    }
}
