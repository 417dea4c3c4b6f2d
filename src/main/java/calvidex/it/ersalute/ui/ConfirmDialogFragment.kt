/*
 * Shows a fixed confirmation message inside the layout used for the error dialog. The title and
 * description are filled in after the view is created. The fragment cannot be cancelled, so the
 * confirm button is the only way to close it.
 */
package calvidex.it.ersalute.ui

import calvidex.it.ersalute.R
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment

/**
 * Confirms that the detection was sent and stored; same card as ErrorDialogFragment.
 */
class ConfirmDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.dialog_fragment_error, container, false)
        // A transparent window lets only the card's own shape show. The dialog is null when the
        // fragment is not hosted as a dialog, and the ?. then skips the call.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.alert_title).text = "Rilevazione inviata"
        view.findViewById<TextView>(R.id.alert_description).text =
            "La rilevazione è stata inviata e salvata correttamente."
        // Back presses and outside taps no longer dismiss the dialog.
        isCancelable = false

        view.findViewById<AppCompatButton>(R.id.confirm_button).setOnSingleClickListener {
            this.dismiss()
        }
    }
}
