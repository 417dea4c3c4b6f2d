/*
 * Runs the consent step of registration: it presets two consent switches from the profile held in
 * the activity-scoped UserViewModel, and it keeps the complete button locked until both notices
 * are acknowledged. On tap, it builds one of two request types depending on the viewer switch and
 * sends it through changeConsent. Observing changeConsentState, it then shows a snackbar or
 * forwards the error, and in both cases navigates to the login screen with the current userUID.
 */
package calvidex.it.ersalute.ui.login

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.Outcome
import calvidex.it.ersalute.model.fse.OutcomeFSE
import calvidex.it.ersalute.model.fse.request.ModifyConsentRequest
import calvidex.it.ersalute.model.fse.request.ModifyConsentWithVisibilityRequest
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Switch
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.snackbar.Snackbar

class GiveConsentFragment : BaseFragment() {

    var userViewModel: UserViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View?{
        return inflater.inflate(R.layout.fragment_register_step_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment is detached, none of the setup below runs, so no listeners or observers
        // are registered.
        val activity = activity ?: return

        // Using the activity as owner shares one UserViewModel with the other fragments of the
        // same activity, which is where profileState and the auth data come from.
        userViewModel = ViewModelProvider(activity, AndroidViewModelFactory()).get(UserViewModel::class.java)

        // Built up front but shown only when the consent change succeeds.
        val snack = Snackbar.make(activity.findViewById(R.id.activity_root), "Registrazione completata", Snackbar.LENGTH_LONG)

        val consentSwitchFse = view.findViewById<Switch>(R.id.switch_consent3)
        val consentSwitchViewer = view.findViewById<Switch>(R.id.label_consent)
        val consentSwitchFseDesc = view.findViewById<TextView>(R.id.switch_consent4_descr)

        userViewModel?.profileState?.observe(
            viewLifecycleOwner,
            { event ->
                val consents = event.value
                // A missing consent block counts as not given, so the switch starts off.
                consentSwitchFse.isChecked = consents.payload.consegnaFse?.consenso ?: false
                consentSwitchViewer.isChecked = consents.payload.consultazione?.consenso ?: false
                // The name label is looked up in the activity layout, not in this fragment's view.
                val name = activity.findViewById<TextView>(R.id.text_name)
                name.text =
                    "Assistito: ${consents.payload.nome} ${consents.payload.cognome}"
            }
        )
        val authorizationInfo = userViewModel?.getAuthorizationInfos()

        // Without authorization info, the requests are sent with an empty fiscal code.
        val codFis = authorizationInfo?.codiceFiscale ?: ""
        view.findViewById<TextView>(R.id.check_info1_desc).text =
            Html.fromHtml(
                "Presa visione dell'<span style=\"color: #00ccff;\"><u>Informativa</u></span> sui consensi FSE",
                null,
                null
            )
        // Tapping the notice text opens that notice in a web view screen.
        view.findViewById<TextView>(R.id.check_info1_desc)
            .setOnSingleClickListener { findNavController().navigate(R.id.action_giveConsentFragment_to_consensiWebViewFragment) }
        view.findViewById<TextView>(R.id.check_info2_desc).text =
            Html.fromHtml(
                "Presa visione dell'<span style=\"color: #00ccff;\"><u>Informativa</u></span> sulla consegna dei referti tramite FSE",
                null,
                null
            )
        view.findViewById<TextView>(R.id.check_info2_desc)
            .setOnSingleClickListener { findNavController().navigate(R.id.action_giveConsentFragment_to_consegnaWebViewFragment) }

        consentSwitchFseDesc.text =
            Html.fromHtml(
                "Acconsentendo permetti la consultazione dei dati e documenti presenti nel tuo FSE a tutti i professionisti che ti hanno in cura. Puoi decidere in qualsiasi momento quali dati e documenti non rendere visibili. <br><b>Se non acconsenti, i documenti saranno visibili solo a te.</b></br>",
                null,
                null
            )

        // The complete button is enabled only when both notices have been acknowledged
        activity.findViewById<Button>(R.id.button_complete).isEnabled = false
        // Half alpha is the visual cue for the disabled state and is reset to 1.0 together with
        // isEnabled.
        activity.findViewById<Button>(R.id.button_complete).alpha = 0.5f
        // Each listener reads the other box's current state, so ticking order doesn't matter:
        // ticking box 1 while box 2 is clear leaves the button disabled, ticking box 2 afterwards
        // enables it, and clearing either disables it again.
        view.findViewById<CheckBox>(R.id.check_info1).setOnCheckedChangeListener { _, isChecked ->
            val check = isChecked && view.findViewById<CheckBox>(R.id.check_info2).isChecked
            if (check) {
                activity.findViewById<Button>(R.id.button_complete).isEnabled = true
                activity.findViewById<Button>(R.id.button_complete).alpha = 1.0f
            } else if (!check) {
                activity.findViewById<Button>(R.id.button_complete).isEnabled = false
                activity.findViewById<Button>(R.id.button_complete).alpha = 0.5f
            }
        }
        view.findViewById<CheckBox>(R.id.check_info2).setOnCheckedChangeListener { _, isChecked ->
            val check = isChecked && view.findViewById<CheckBox>(R.id.check_info1).isChecked
            if (check) {
                activity.findViewById<Button>(R.id.button_complete).isEnabled = true
                activity.findViewById<Button>(R.id.button_complete).alpha = 1.0f
            } else if (!check) {
                activity.findViewById<Button>(R.id.button_complete).isEnabled = false
                activity.findViewById<Button>(R.id.button_complete).alpha = 0.5f
            }
        }

        // The button belongs to the activity layout, so it is reached through the activity rather
        // than the fragment view.
        activity.findViewById<Button>(R.id.button_complete).setOnSingleClickListener {

            // The viewer switch picks the request class, and only the visibility variant carries
            // codiceVisibilita; both send alimentazione and recuperoStorico as true, while
            // consegnaFSE follows the other switch on its own.
            if (consentSwitchViewer.isChecked) {
                val request =
                    ModifyConsentWithVisibilityRequest().apply {
                        fiscalCode = codFis
                        alimentazione = true
                        consultazione = true
                        recuperoStorico = true
                        consegnaFSE = consentSwitchFse.isChecked
                        codiceVisibilita = "TUTTI"
                    }
                userViewModel?.changeConsent(
                    request,
                    userViewModel?.getAuthorizationToken() ?: ""
                )
            } else {
                val request =
                    ModifyConsentRequest().apply {
                        fiscalCode = codFis
                        alimentazione = true
                        consultazione = false
                        recuperoStorico = true
                        consegnaFSE = consentSwitchFse.isChecked
                    }
                userViewModel?.changeConsent(
                    request,
                    userViewModel?.getAuthorizationToken() ?: ""
                )
            }
        }

        userViewModel?.changeConsentState?.observe(
            viewLifecycleOwner,
            { event ->
                if (event.isPending()) {
                    event.complete()
                    if (event.value?.success == true) {
                        snack.show()

                    } else {
                        // On the failure path, the value is treated as an OutcomeFSE so its error
                        // list can be converted.
                        manageError(event.value as OutcomeFSE)
                    }
                    // Navigation to login happens whether the change succeeded or failed.
                    findNavController().navigate(
                        GiveConsentFragmentDirections.actionGiveConsentFragmentToLoginFragment(userViewModel?.userUID?.value)
                    )
                }
            }
        )
    }

    /**
     * Rebuilds each FSE error as an Outcome issue, using its code both as the issue code and as
     * the coding code and messaggio as the coding text, and then posts the result to the shared
     * error state. If errors is null, an Outcome with an empty issue list is still posted.
     */
    fun manageError(outcome: OutcomeFSE) {
        val errors = mutableListOf<Outcome.Issue>()
        outcome.errors?.forEach {
            errors.add(
                Outcome.Issue(
                    it.code,
                    Outcome.Issue.Details(listOf(Outcome.Issue.Details.Coding(it.code, it.messaggio)))
                )
            )
        }
        val err = Outcome(errors)
        // Only the first error decides the logout: with codes [500, 401] the user stays logged in,
        // while [401, 500] posts false to loggedState.
        if (outcome.errors?.firstOrNull()?.code == "403" || outcome.errors?.firstOrNull()?.code == "401") { uiViewModel?.loggedState?.postValue(false) }
        uiViewModel?.errorState?.postValue(Event(err))
    }

    /**
     * Supplies the toolbar text from the consent_label string resource.
     */
    override fun getToolbarTitle(): String {
        return resources.getString(R.string.consent_label)
    }
}
