/*
 * Shows the celiac credit card for the selected user and lets them regenerate the code or open the
 * supply history. The fragment fetches a DocumentsViewModel scoped to the activity and observes
 * three of its states. The credit state redraws the code, the amounts, a progress bar whose fill
 * is set through a guideline, and the month-end expiry date. The two button handlers start
 * view-model requests, and their pending-checked observers show a snackbar or navigate once per
 * result.
 */
package calvidex.it.ersalute.ui.fse.celiac

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.response.CeliacInfoResponse
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.fse.documents.DocumentsViewModel
import calvidex.it.ersalute.utils.formatToFullYearString
import calvidex.it.ersalute.utils.formatToString
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.snackbar.Snackbar

import java.util.Calendar

class CeliacFragment : BaseFragment() {

    private var viewModel: DocumentsViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_celiac, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping to the activity rather than the fragment shares this instance, and its held
        // results, with other fragments of the same activity.
        activity?.let { a ->
            viewModel = ViewModelProvider(a, AndroidViewModelFactory()).get(DocumentsViewModel::class.java)
        }

        // Unlike the other two observers, this one has no pending check, so every delivery,
        // including a re-delivery after the view is recreated, redraws the card.
        viewModel?.celiacUserState?.observe(viewLifecycleOwner, Observer { event ->
            event.complete()

            // A missing payload becomes an empty one, so the texts below fall back to "" or 0
            // instead of failing.
            val payload: CeliacInfoResponse.Payload = event.value.payload ?: CeliacInfoResponse.Payload()

            requireView().findViewById<TextView>(R.id.code_text).text = payload.codice ?: ""
            requireView().findViewById<TextView>(R.id.bonus_max).text = "${payload.creditoDisponibile?.formatToString() ?: 0} €"

            // Fraction of the monthly credit still available; a tiny value when either amount is zero
            var bias = 1.0

            // A null amount passes this check. For example, 25 left of 100 gives 0.25. A null
            // total gives current/current = 1.0, and a null current leaves 1.0.
            if (payload.creditoDisponibile != 0.0 && payload.creditoDisponibileMeseCorrente != 0.0) {
                payload.creditoDisponibileMeseCorrente?.let { current ->
                    bias = current / (payload.creditoDisponibile ?: current)
                }
            } else {
                bias = 0.001
            }
            requireView().findViewById<Guideline>(R.id.guideline).apply {
                setGuidelinePercent(bias.toFloat())
            }

            val cs = ConstraintSet()
            cs.clone(requireView().findViewById<ConstraintLayout>(R.id.constraint_bar_bonus))
            // The label's position is chosen from the fraction. At 0.10 it starts at the marker's
            // end, at 0.90 it ends at the marker's start, and at 0.50 both edges pin to the marker
            // so it centres on it.
            if (bias < 0.15f) {
                cs.connect(
                    it.miliaris.ersalute.R.id.bonus_progress, ConstraintSet.START,
                    R.id.miniline_progress, ConstraintSet.END, 0
                )
            } else if (bias > 0.85f) {
                cs.connect(
                    it.miliaris.ersalute.R.id.bonus_progress, ConstraintSet.END,
                    R.id.miniline_progress, ConstraintSet.START, 0
                )
            } else {
                cs.connect(
                    it.miliaris.ersalute.R.id.bonus_progress, ConstraintSet.START,
                    R.id.miniline_progress, ConstraintSet.START, 0
                )
                cs.connect(
                    it.miliaris.ersalute.R.id.bonus_progress, ConstraintSet.END,
                    R.id.miniline_progress, ConstraintSet.END, 0
                )
            }
            // Cloning first keeps the layout's other constraints, and nothing changes on screen
            // until this call.
            cs.applyTo(requireView().findViewById<ConstraintLayout>(R.id.constraint_bar_bonus))

            requireView().findViewById<TextView>(R.id.bonus_progress).text = "${payload.creditoDisponibileMeseCorrente?.formatToString() ?: 0}€"
            requireView().findViewById<TextView>(R.id.actual_credit).text = "Credito residuo: ${payload.creditoDisponibileMeseCorrente?.formatToString() ?: 0}€"
            requireView().findViewById<TextView>(R.id.monthly_credit).text = "Credito mensile: ${payload.creditoDisponibile?.formatToString() ?: 0}€"

            // getActualMaximum gives the month's real length, so in a non-leap February the expiry
            // falls on the 28th.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            val date = calendar.time
            val stringDate = date.formatToFullYearString()

            requireView().findViewById<TextView>(R.id.until_text).text = "Data scadenza credito:  $stringDate"
        })

        // The pending check lets the snackbar and code update run once per result, not again when
        // the observer reattaches.
        viewModel?.celiacUserNewCodeState?.observe(viewLifecycleOwner, Observer { event ->
            if (event.isPending()) {
                event.complete()

                activity?.let {
                    Snackbar.make(
                        it.findViewById<ConstraintLayout>(R.id.activity_root),
                        "Codice rigenerato",
                        Snackbar.LENGTH_LONG
                    ).show()
                }

                val payload: CeliacInfoResponse.Payload = event.value.payload ?: CeliacInfoResponse.Payload()

                requireView().findViewById<TextView>(R.id.code_text).text = payload.codice
                // Kept in the held answer too, so a redraw of the card shows the new code.
                viewModel?.celiacUserState?.value?.value?.payload?.codice = payload.codice
            }
        })

        val regenerateCode = view.findViewById<AppCompatButton>(R.id.regenerates_code_button)
        regenerateCode.setOnSingleClickListener {
            // With no selected user, the request is still sent, with an empty fiscal code.
            viewModel?.getCeliacUserNewCode(uiViewModel?.peekSelectedUser()?.userFSE?.codiceFiscale ?: "")
        }

        // Without the pending check, returning from the history screen would replay the held
        // result and navigate straight back.
        viewModel?.celiacUserHistoryState?.observe(viewLifecycleOwner, Observer { event ->
            if (event.isPending()) {
                event.complete()

                findNavController().navigate(
                    CeliacFragmentDirections.goToCeliacHistory()
                )
            }
        })

        requireView().findViewById<TextView>(R.id.historical_supply_button).setOnSingleClickListener {
            viewModel?.getCeliacUserHistory(fiscalCode = uiViewModel?.peekSelectedUser()?.userFSE?.codiceFiscale ?: "")
        }
    }

    /**
     * This screen has no extra toolbar action.
     */
    override fun userAction(): () -> Unit = { }

    override fun getToolbarTitle(): String {
        return getString(R.string.celiac_disease_label)
    }

    /**
     * The toolbar shows a back arrow rather than the menu icon.
     */
    override fun showHomeAsBack(): Boolean {
        return true
    }
}
