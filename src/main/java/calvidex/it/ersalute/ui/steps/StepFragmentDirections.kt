/*
 * Defines the single navigation action out of StepFragment, toward the payment screen, with an
 * optional reservation. The companion factory returns it as a plain NavDirections, which keeps the
 * concrete class private. NavController reads the action id and argument Bundle from it.
 */
package calvidex.it.ersalute.ui.steps

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable

/**
 * Direzioni di navigazione disponibili da StepFragment.
 */

class StepFragmentDirections private constructor() {
    private data class ActionStepFragmentToPaymentFragment(
        val reservation: AvailabilitiesInfos? = null
    ) :
        NavDirections {
        override fun getActionId(): Int = R.id.action_step_fragment_to_paymentFragment

        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle {
            val result = Bundle()
            // Parcelable is tried first, then Serializable. If AvailabilitiesInfos is neither, the
            // Bundle comes back empty and no reservation is passed. A null reservation is stored
            // as null under the key.
            if (Parcelable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
                result.putParcelable("reservation", this.reservation as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(AvailabilitiesInfos::class.java)) {
                result.putSerializable("reservation",
                        this.reservation as Serializable?)
            }
            return result
        }
    }

    companion object {
        fun actionStepFragmentToPaymentFragment(reservation: AvailabilitiesInfos? = null):
                NavDirections = ActionStepFragmentToPaymentFragment(reservation)
    }
}
