/*
 * Shows the FSE consent screen, sends the user's consent choices through the activity-scoped
 * UserViewModel and returns to the previous screen once the change has a result. onViewCreated
 * does all the wiring. It fills the switches and the patient name from profileState and links both
 * notice texts to web-view screens. It enables the completion button only while both notice
 * checkboxes are ticked, and it observes changeConsentState for the outcome. When the call fails,
 * manageError turns the FSE errors into a FHIR Outcome and posts it to the shared UI view model,
 * logging out first on 401 or 403.
 */
package calvidex.it.ersalute.ui.home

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

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.snackbar.Snackbar

class GiveConsentHomeFragment : BaseFragment() {

    /**
     * Assigned in onViewCreated from ViewModelProvider(activity), so any fragment of the same
     * activity that asks for UserViewModel gets this same instance and its LiveData.
     */
    private var userViewModel: UserViewModel? = null

    override fun getToolbarTitle(): String = resources.getString(R.string.consent_label)
    override fun showHomeAsBack(): Boolean = false
    override fun onBackPressed(): Boolean? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_register_step_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment is not attached to an activity, no view, listener or observer is set up.
        activity?.let { activity ->
            userViewModel = ViewModelProvider(
                activity,
                AndroidViewModelFactory()
            ).get(UserViewModel::class.java)

            Snackbar.make(activity.findViewById<ConstraintLayout>(R.id.activity_root), "Registrazione completata", Snackbar.LENGTH_LONG)

            val consentSwitchFse = view.findViewById<Switch>(R.id.switch_consent3)
            val checkVisibilita = view.findViewById<Switch>(R.id.label_consent)
            val consentSwitchFseDesc = view.findViewById<TextView>(R.id.switch_consent4_descr)

            // Every profile emission overwrites both switches: a null consegnaFse or consultazione
            // leaves that switch unchecked, and any edit the user made before the emission is
            // lost. The name goes into a TextView of the activity layout, not of this fragment's
            // view.
            userViewModel?.profileState?.observe(viewLifecycleOwner, Observer { event ->
                val profileResponse = event.value.payload
                consentSwitchFse.isChecked = profileResponse.consegnaFse?.consenso ?: false
                checkVisibilita.isChecked = profileResponse.consultazione?.consenso ?: false

                val assistito = activity.findViewById<TextView>(R.id.text_name)
                assistito.text = "Assistito: ${profileResponse.nome} ${profileResponse.cognome}"
            })


            // Read once when the view is created and used as fiscalCode in both request types; it
            // is the empty string when no user is selected.
            val assistitoId = uiViewModel?.peekSelectedUserId() ?: ""

            val check1 = view.findViewById<TextView>(R.id.check_info1_desc)
            // The span only colours and underlines the word, but the click listener covers the
            // whole TextView and opens the consent notice web view.
            check1.text = Html.fromHtml("Presa visione dell'<span style=\"color: #00ccff;\"><u>Informativa</u></span> sui consensi FSE", null, null)
            check1.setOnSingleClickListener {
                findNavController().navigate(R.id.action_giveConsentFragment_to_consensiWebViewFragment)
            }


            val check2 = view.findViewById<TextView>(R.id.check_info2_desc)
            // Same pattern as check1, opening the report-delivery notice instead.
            check2.text = Html.fromHtml("Presa visione dell'<span style=\"color: #00ccff;\"><u>Informativa</u></span> sulla consegna dei referti tramite FSE", null, null)
            check2.setOnSingleClickListener {
                findNavController().navigate(R.id.action_giveConsentFragment_to_consegnaWebViewFragment)
            }

            // The bold closing sentence says that, without consent, documents stay visible only to
            // the user.
            consentSwitchFseDesc.text = Html.fromHtml("Acconsentendo permetti la consultazione dei dati e documenti presenti " +
                    "nel tuo FSE a tutti i professionisti che ti hanno in cura. " +
                    "Puoi decidere in qualsiasi momento quali dati e documenti non rendere visibili. " +
                    "<br><b>Se non acconsenti, i documenti saranno visibili solo a te.</b></br>", null, null)

            // The completion button belongs to the activity layout; it starts disabled at half
            // opacity until both notice checkboxes are ticked.
            activity.findViewById<Button>(R.id.button_complete).isEnabled = false
            activity.findViewById<Button>(R.id.button_complete).alpha = .5f

            // finalcheck is 1 only when this box and check_info2 are both checked. For example,
            // ticking check_info1 while check_info2 is clear gives 0 and the button stays off;
            // ticking check_info2 afterwards fires the second listener, which gives 1. Clearing
            // either box gives 0 again.
            view.findViewById<CheckBox>(R.id.check_info1).setOnCheckedChangeListener { buttonView, isChecked ->
                val finalcheck = when(isChecked){
                    true -> when(view.findViewById<CheckBox>(R.id.check_info2).isChecked){
                        true -> 1
                        false -> 0
                    }
                    false -> 0
                }

                when(finalcheck){
                    1 -> {
                        activity.findViewById<Button>(R.id.button_complete).isEnabled = true
                        activity.findViewById<Button>(R.id.button_complete).alpha = 1f
                    }
                    0 -> {
                        activity.findViewById<Button>(R.id.button_complete).isEnabled = false
                        activity.findViewById<Button>(R.id.button_complete).alpha = .5f
                    }
                }
            }

            // Mirror of the check_info1 listener, so the button state follows whichever box
            // changed last.
            view.findViewById<CheckBox>(R.id.check_info2).setOnCheckedChangeListener { buttonView, isChecked ->
                val finalcheck = when(isChecked){
                    true -> when(view.findViewById<CheckBox>(R.id.check_info1).isChecked){
                        true -> 1
                        false -> 0
                    }
                    false -> 0
                }

                when(finalcheck){
                    1 -> {
                        activity.findViewById<Button>(R.id.button_complete).isEnabled = true
                        activity.findViewById<Button>(R.id.button_complete).alpha = 1f
                    }
                    0 -> {
                        activity.findViewById<Button>(R.id.button_complete).isEnabled = false
                        activity.findViewById<Button>(R.id.button_complete).alpha = .5f
                    }
                }
            }

            val button = activity.findViewById<Button>(R.id.button_complete)
            button.setOnSingleClickListener {

                // The visibility switch picks the request type: when checked, consultazione is
                // true and codiceVisibilita is "TUTTI"; otherwise a plain request with
                // consultazione false is sent. Both set alimentazione and recuperoStorico to true
                // and take consegnaFSE from switch_consent3. A missing token is sent as an empty
                // string.
                if(checkVisibilita.isChecked){
                    val req = ModifyConsentWithVisibilityRequest()
                    /**Codice FiscALE */
                    req.fiscalCode = assistitoId

                    /**Composizione dei consensi dell’utente nel FSE*/
                    req.alimentazione = true

                    /**Consultazione dei Consensi dell’utente nel FSE*/
                    req.consultazione = true

                    /**Recupero storico dei Consensi dell’utente nel FSE*/
                    req.recuperoStorico = true

                    /**Consegna Fascicolo Sanitario Elettronico*/
                    req.consegnaFSE = consentSwitchFse.isChecked

                    /**Codice Visibilità*/
                    req.codiceVisibilita = "TUTTI"

                    //Call API
                    userViewModel?.changeConsent(req, userViewModel?.getAuthorizationToken() ?: "")


                } else {
                    val req = ModifyConsentRequest()
                    /**Codice FiscALE */
                    req.fiscalCode = assistitoId

                    /**Composizione dei consensi dell’utente nel FSE*/
                    req.alimentazione = true

                    /**Consultazione dei Consensi dell’utente nel FSE*/
                    req.consultazione = false

                    /**Recupero storico dei Consensi dell’utente nel FSE*/
                    req.recuperoStorico = true

                    /**Consegna Fascicolo Sanitario Elettronico*/
                    req.consegnaFSE = consentSwitchFse.isChecked

                    //Call API
                    userViewModel?.changeConsent(req, userViewModel?.getAuthorizationToken() ?: "")
                }
            }

            // Calling complete() before handling means that a value already handled is skipped
            // when LiveData delivers it again to a new observer, provided isPending then reports
            // false.
            userViewModel?.changeConsentState?.observe(viewLifecycleOwner, object : Observer<Event<OutcomeFSE>> {
                override fun onChanged(event: Event<OutcomeFSE>) {
                    // Only pending events are acted on, so each consent result triggers one
                    // profile reload and one navigation.
                    if (event.isPending()) {
                        event.complete()
                        // A failed change is reported, and a 401 or 403 also logs out.
                        if (!event.value.success)
                            manageError(event.value)

                        // Completa l'evento del profilo già ricevuto
                        userViewModel?.profileState?.value?.complete()
                        // Andare a richiedere il profilo per aggiornare gli utenti
                        userViewModel?.getUserProfile(uiViewModel?.peekSelectedUser()?.getUserId() ?: "")
                        // Navigation up happens after both success and failure, once the profile
                        // reload has been requested with the currently selected user's id rather
                        // than assistitoId.
                        findNavController().navigateUp()
                    }
                }
            })
        }
    }

    /**
     * Each FSE error becomes one Issue whose code and single Coding both carry the error code,
     * with messaggio as display. Null errors give an Outcome with no issues, which is still
     * posted.
     */
    private fun manageError(outcome: OutcomeFSE) {
        val issues = arrayListOf<Outcome.Issue>()
        outcome.errors?.let { errori ->
            errori.forEach {
                issues.add(
                    Outcome.Issue(
                        code = it.code,
                        details = Outcome.Issue.Details(
                            coding = listOf(
                                Outcome.Issue.Details.Coding(
                                    code = it.code,
                                    display = it.messaggio
                                )
                            )
                        )
                    )
                )
            }
        }
        val fhirOutcome = Outcome(issues)
        when {
            // Only the first error is examined: errors with codes 500 then 401 do not change
            // loggedState.
            outcome.errors?.firstOrNull()?.code == "403" || outcome.errors?.firstOrNull()?.code == "401" -> {
                uiViewModel?.loggedState?.postValue(false)
            }
        }
        // Posted in every case, after any loggedState change, so observers of errorState see the
        // converted Outcome even when a logout was triggered.
        uiViewModel?.errorState?.postValue(Event(fhirOutcome))
    }
}
