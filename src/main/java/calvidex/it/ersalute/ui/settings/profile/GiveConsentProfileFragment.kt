/*
 * Shows the user's FSE consent settings and saves changes to them. When the view is created, it
 * binds an activity-scoped UserViewModel and fills two switches and the patient name from the
 * observed profile. It keeps the complete button disabled until both information checkboxes are
 * ticked. Pressing the button sends one of two consent requests, chosen by the consultation
 * switch, through changeConsent. The observed result reports failures through manageError and then
 * reloads the profile. The fiscal code these closures share is a local var that each profile
 * update overwrites.
 */
package calvidex.it.ersalute.ui.settings.profile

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

class GiveConsentProfileFragment : BaseFragment() {
    /**
     * Set in onViewCreated from the hosting activity's ViewModelProvider, so it stays null until
     * then and is shared with other fragments of the same activity.
     */
    var userViewModel : UserViewModel? = null

    override fun getToolbarTitle(): String = this.resources.getString(R.string.consent_label)



    override fun onBackPressed(): Boolean? = null


    override fun showHomeAsBack(): Boolean = false



    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Views such as text_name and button_complete are later looked up through the activity,
        // not through this inflated view.
        return inflater.inflate(R.layout.fragment_register_step_three,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All wiring happens only while the fragment is attached to an activity; without one,
        // nothing is bound.
        activity?.let {
            userViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(UserViewModel::class.java)
            val rootLayout : ConstraintLayout = it.findViewById(R.id.activity_root)
            val snack: Snackbar = Snackbar
                .make(rootLayout, "Registrazione completata", Snackbar.LENGTH_LONG)

            val switch_consent3 = view.findViewById<Switch>(R.id.switch_consent3)
            val switch_consent3_label = view.findViewById<Switch>(R.id.label_consent)
            val text_consent_desc_label = view.findViewById<TextView>(R.id.switch_consent4_descr)
            // Starts from the selected user id and is replaced by the profile's fiscal code on
            // each profile update, so requests sent after an update use the profile value; null on
            // either side gives an empty string.
            var mCodFisc = uiViewModel?.peekSelectedUserId() ?: ""

            // Each profile update resets both switches, reading a missing consent block as off, so
            // any unsaved switch changes are overwritten. Navigating up happens only while the
            // event reports pending, and complete() is called right after it.
            userViewModel?.profileState?.observe(this.viewLifecycleOwner, Observer { event ->
                val profile = event.value
                switch_consent3.isChecked = profile.payload.consegnaFse?.consenso ?: false
                switch_consent3_label.isChecked = profile.payload.consultazione?.consenso  ?: false
                it.findViewById<TextView>(R.id.text_name).text = "Assistito: ${profile.payload.nome} ${profile.payload.cognome}"
                mCodFisc = profile.payload.codiceFiscale ?: ""
                if (event.isPending()) {
                    findNavController().navigateUp()
                    event.complete()
                }
            })



            // The label is styled with HTML, and tapping it opens the consent information web
            // view.
            view.findViewById<TextView>(R.id.check_info1_desc).apply {
                text = Html.fromHtml(
                    "Presa visione dell'<span style=\"color: #00ccff;\"><u>Informativa</u></span> sui consensi FSE",
                    null, null
                )
            }.setOnSingleClickListener {
                findNavController().navigate(R.id.action_giveConsentFragment_to_consensiWebViewFragment)
            }


            view.findViewById<TextView>(R.id.check_info2_desc).apply {
                text = Html.fromHtml(
                    "Presa visione dell'<span style=\"color: #00ccff;\"><u>Informativa</u></span> sulla consegna dei referti tramite FSE",
                    null, null
                )
            }.setOnSingleClickListener {
                findNavController().navigate(R.id.action_giveConsentFragment_to_consegnaWebViewFragment)
            }

            text_consent_desc_label.text = Html.fromHtml(
                "Acconsentendo permetti la consultazione dei dati e documenti presenti nel tuo FSE a tutti i professionisti che ti hanno in cura. Puoi decidere in qualsiasi momento quali dati e documenti non rendere visibili. " +
                        "<br><b>Se non acconsenti, i documenti saranno visibili solo a te.</b></br>" ,null, null
            )

            it.findViewById<Button>(R.id.button_complete).isEnabled = false
            it.findViewById<Button>(R.id.button_complete).alpha = 0.5f
            // The complete button is enabled only when both checkboxes are checked
            view.findViewById<CheckBox>(R.id.check_info1).setOnCheckedChangeListener { _, complete ->
               var enable = false
               // Unchecking always disables the button; checking enables it only if check_info2 is
               // already ticked. For example, ticking check_info1 while check_info2 is unticked
               // leaves enable false, so the button stays disabled at alpha 0.5.
               if(complete)
                  enable = view.findViewById<CheckBox>(R.id.check_info2).isChecked
               if(enable){
                   it.findViewById<Button>(R.id.button_complete).isEnabled = true
                   it.findViewById<Button>(R.id.button_complete).alpha = 1f
                } else if (!enable){
                   it.findViewById<Button>(R.id.button_complete).isEnabled = false
                   it.findViewById<Button>(R.id.button_complete).alpha = 0.5f
               }
            }

            view.findViewById<CheckBox>(R.id.check_info2).setOnCheckedChangeListener { _, complete ->
               var enable = false
               // Mirror of the check_info1 listener: checking enables the button only if
               // check_info1 is already ticked.
               if(complete)
                  enable = view.findViewById<CheckBox>(R.id.check_info1).isChecked
               if(enable){
                  it.findViewById<Button>(R.id.button_complete).isEnabled = true
                  it.findViewById<Button>(R.id.button_complete).alpha = 1f
                } else if (!enable) {
                  it.findViewById<Button>(R.id.button_complete).isEnabled =
                      false
                  it.findViewById<Button>(R.id.button_complete).alpha =
                      0.5f
               }
            }



            val button = it.findViewById<Button>(R.id.button_complete)
            button.setOnSingleClickListener {
                // The consultation switch picks the request type. When it is on, a
                // ModifyConsentWithVisibilityRequest is sent with consultazione true and
                // visibility code TUTTI. When it is off, a plain ModifyConsentRequest is sent with
                // consultazione false. Both set alimentazione and recuperoStorico true and copy
                // consegnaFSE from switch_consent3.
                if(switch_consent3_label.isChecked) {
                    val saveConsentRequest = ModifyConsentWithVisibilityRequest()
                    saveConsentRequest.fiscalCode = mCodFisc
                    saveConsentRequest.alimentazione = true
                    saveConsentRequest.consultazione = true
                    saveConsentRequest.recuperoStorico = true
                    saveConsentRequest.consegnaFSE = switch_consent3.isChecked
                    saveConsentRequest.codiceVisibilita = "TUTTI"
                    userViewModel?.let { model ->
                        model.changeConsent(saveConsentRequest, userViewModel?.getAuthorizationToken()
                                ?: "")
                    }
                } else {
                    val saveConsentRequest = ModifyConsentRequest()
                    saveConsentRequest.fiscalCode = mCodFisc
                    saveConsentRequest.alimentazione = true
                    saveConsentRequest.consultazione = false
                    saveConsentRequest.recuperoStorico = true
                    saveConsentRequest.consegnaFSE = switch_consent3.isChecked
                    userViewModel?.let { model ->
                        model.changeConsent(saveConsentRequest, userViewModel?.getAuthorizationToken()
                                ?: "")
                    }

                }
            }
            // getUserProfile is called after every pending result, whether it succeeded or failed,
            // using the fiscal code last taken from the profile.
            userViewModel?.changeConsentState?.observe(this.viewLifecycleOwner, Observer { event ->
                if (event.isPending()) {
                    event.complete()
                    // A failed change is reported, and a 401 or 403 also logs out.
                    if (event.value?.success != true)
                        manageError(event.value!!)
                    userViewModel?.getUserProfile(mCodFisc)
                }
            })

        }
    }

    /**
     * Converts each OutcomeFSE error into an Outcome.Issue, using the error code both as the issue
     * code and in its single coding, together with the message; null errors give an empty issue
     * list. The outcome is then posted to errorState wrapped in an Event.
     */
    private fun manageError(outcome: OutcomeFSE) {
        val oFHIR: Outcome?
        val mIssueList: ArrayList<Outcome.Issue>
        mIssueList = ArrayList<Outcome.Issue>()
        val errors = outcome.errors
        if (errors != null) {
            for (e in errors) {
                val daIssue = Outcome.Issue(
                    e.code,
                    Outcome.Issue.Details(listOf(
                        Outcome.Issue.Details.Coding(e.code, e.messaggio))
                    )
                )
                mIssueList.add(daIssue)
            }
        }
        oFHIR = Outcome(mIssueList)

        // Only the first error decides the logout. equals on a nullable String returns false for
        // null, so an empty or missing error list never posts false to loggedState.
        val error =  outcome.errors?.firstOrNull()?.code
        if (error.equals("403") || outcome.errors?.firstOrNull()?.code.equals("401")) {
            uiViewModel?.loggedState?.postValue(false)
        }
        uiViewModel?.errorState?.postValue(Event(oFHIR))
    }

}
