/*
 * A non-cancelable dialog that shows the issues of the activity's UIViewModel errorState as HTML.
 * It sets its title from each issue's severity. The message is built from each issue's codings.
 * Three listed codes swap the accumulated text for a generic message, and another swaps it for a
 * no-resource message. Other codings append their display text. Only the confirm button closes the
 * dialog.
 */
package calvidex.it.ersalute.ui

import calvidex.it.ersalute.R
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

class ErrorDialogFragment : DialogFragment() {
    private var viewModel: UIViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.dialog_fragment_error, container, false)
        // A transparent window background leaves only the inflated layout visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.apply {
            viewModel = ViewModelProvider(this, AndroidViewModelFactory()).get(UIViewModel::class.java)
        }

        // text lives outside the observer, so a later errorState emission appends to the previous
        // message unless a replacing code resets it.
        var text = ""
        viewModel?.errorState?.observe(viewLifecycleOwner, Observer {
            it.value.issue?.forEach {  outcomeIssue ->
                outcomeIssue.details?.coding?.forEach { outcomeCoding ->
                    var code = outcomeCoding.code
                    if (code == null) {
                        text += "${outcomeCoding.display}<br/><br/>"
                    }
                    else {
                        // Example with codings [null code "A", "99996", code "123" "B"]. First
                        // text becomes "A<br/><br/>". Then it is replaced by the no-resource
                        // string plus "<br/>". Finally "B<br/><br/>" is appended.
                        when (code) {
                            "99999", "99998", "99997" -> {
                                text = "${getString(R.string.errore_generico)}<br/>"
                            }
                            "99996" -> {
                                text = "${getString(R.string.nessuna_risorsa_trovata)}<br/>"
                            }
                            else -> {
                                text += "${outcomeCoding.display}<br/><br/>"
                            }
                        }
                    }
                }
                // Each issue sets the title in turn, so the last issue's severity decides it. Any
                // severity not listed leaves the title as it was.
                when (outcomeIssue.severity) {
                    "information" -> {
                        view.findViewById<TextView>(R.id.alert_title).visibility = View.GONE
                    }
                    "error" -> {
                        view.findViewById<TextView>(R.id.alert_title).text = "Errore"
                    }
                    "warning" -> {
                        view.findViewById<TextView>(R.id.alert_title).text = "Attenzione"
                    }
                }
            }
            // The observer is bound to viewLifecycleOwner, so requireView runs only while the view
            // exists.
            requireView().findViewById<TextView>(R.id.alert_description).apply {
                // This makes links in the rendered HTML clickable.
                movementMethod = LinkMovementMethod.getInstance()
                 // API 24 and above use the flag overload, and older versions use the
                 // three-argument form.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.text = Html.fromHtml(text,Html.FROM_HTML_MODE_LEGACY)
                }
                else {
                    this.text = Html.fromHtml(text, null, null)
                }
            }
        })
        // Back presses and outside touches do not dismiss the dialog.
        isCancelable = false

        requireView().findViewById<AppCompatButton>(R.id.confirm_button).setOnSingleClickListener {
            this.dismiss()
        }
    }
}
