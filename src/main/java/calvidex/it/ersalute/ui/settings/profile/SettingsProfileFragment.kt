/*
 * Shows the selected user's profile as a header card with name and initials above a four-tab pager
 * built from the profile payload. An activity-scoped UserViewModel drives two observers. When
 * profileState arrives, it rebuilds the header and the pager, or it leaves for the consent-giving
 * screen if consents are missing. When changeConsentState arrives, it reports the outcome and
 * fetches the profile again for currentSelectedUser. Consent edits made in the pager become
 * modify-consent requests sent through the view model, and the switch-user dialog loads another
 * fiscal code's profile.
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
import calvidex.it.ersalute.ui.adapters.CONSENSI
import calvidex.it.ersalute.ui.adapters.DATI
import calvidex.it.ersalute.ui.adapters.DELEGHE
import calvidex.it.ersalute.ui.adapters.MEDICI
import calvidex.it.ersalute.ui.adapters.ViewPagerSettingsProfileAdapter
import calvidex.it.ersalute.ui.home.ChangeUserDialogFragment
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class SettingsProfileFragment : BaseFragment() {
    private lateinit var viewpager: ViewPager2
    private lateinit var tabs: TabLayout
    private var userViewModel:UserViewModel? = null
    private var viewpagerAdapter:ViewPagerSettingsProfileAdapter? = null
    /**
     * Set after any consent result or web-view detour and never cleared here, so every later pager
     * rebuild in this fragment instance opens on the consent tab.
     */
    private var hasConsentChanged:Boolean = false
    /**
     * Set to true when leaving for a consent screen and back to false when the pager is built.
     */
    private var hasToSetCards:Boolean = true
    /**
     * Fiscal code of the profile on screen, empty until the first profile arrives; consent
     * requests and the refetch after a consent change both use it.
     */
    private var currentSelectedUser = ""

    override fun getToolbarTitle(): String {
        return getString(R.string.profile_label)
    }

    override fun showHomeAsBack(): Boolean {
        return true
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tabs = view.findViewById(R.id.tabs)
        viewpager = view.findViewById(R.id.view_pager)
        userViewModel = ViewModelProvider(
                requireActivity(),
                AndroidViewModelFactory()
        ).get(UserViewModel::class.java)

        // Created once per view and shown on every successful consent change.
        val snackbar = Snackbar.make(
                requireActivity().findViewById<ConstraintLayout>(R.id.activity_root),
                "Consensi modificati",
                Snackbar.LENGTH_LONG
        )

        userViewModel?.changeConsentState?.observe(viewLifecycleOwner, Observer { event ->
            if (event.isPending()){
                if (event.value?.success == true)
                    snackbar.show()
                else
                    manageError(event.value!!)
                // On success and on failure alike, the profile is reloaded and the flag is set, so
                // the rebuilt pager lands on the consent tab.
                hasConsentChanged = true
                userViewModel?.getUserProfile(currentSelectedUser)
                event.complete()
            }
        })

        val switchUser = requireView().findViewById<ImageView>(R.id.home_switch_user)
        switchUser.setOnSingleClickListener {
            showChangeUserDialog{
                fc->
                userViewModel?.getUserProfile(fc)
                // The profileState handler overwrites this again with the fiscal code found in the
                // loaded payload.
                currentSelectedUser = fc
            }
        }

        userViewModel?.profileState?.observe(viewLifecycleOwner, Observer{ event ->
                event.complete()

                val payload = event.value.payload
                // The stored fiscal code always follows the payload, and null becomes an empty
                // string.
                currentSelectedUser = event.value.payload.codiceFiscale ?: ""
                // Missing names become a single space so the text never shows "null"; for example,
                // nome "Anna" and cognome "Rossi" give "Anna Rossi" and initials "A R".
                val cognome = payload.cognome ?: " "
                val nome = payload.nome ?: " "
                val card_name = nome + " " + cognome
                val initialLetters = nome.firstOrNull().toString() + " " + cognome.firstOrNull().toString()

                view.findViewById<TextView>(R.id.card_name_surname_text).text = card_name
                view.findViewById<TextView>(R.id.circle).text = initialLetters

            // Only an explicit true skips building the pager; null or false falls through to the
            // tabs.
            if(payload.consensiMancanti == true){
                hasToSetCards = true
                findNavController().navigate(SettingsProfileFragmentDirections.goToGiveConsentProfile())
            } else {
                if(hasToSetCards){
                    hasToSetCards = false
                }

                val titles = listOf(
                        getString(R.string.data_label),
                        getString(R.string.doctors_label),
                        getString(R.string.consensus_label),
                        getString(R.string.delegations_label)
                )

                // A new adapter is built on every profile emission; its first callback receives an
                // edited patient, and its second receives a navigation key.
                viewpagerAdapter =
                        ViewPagerSettingsProfileAdapter(titles, event.value.payload, { patient ->

                            val consegnaFSE = patient.consegnaFse?.consenso == true
                            // A null consultation consent counts as off, which selects the request
                            // without a visibility code and sends consultazione false; both
                            // requests send alimentazione and recuperoStorico as true.
                            val enableVisibilita = patient.consultazione?.consenso == true
                            val visibilita = patient.visibilita?.codice

                            // The field is read when the callback runs, so it holds the most
                            // recently loaded profile rather than the one present when the adapter
                            // was made.
                            val selectedUser = currentSelectedUser

                            if(enableVisibilita){
                                val request = ModifyConsentWithVisibilityRequest()
                                request.fiscalCode = selectedUser
                                request.alimentazione = true
                                request.consultazione = true
                                request.recuperoStorico = true
                                request.consegnaFSE = consegnaFSE
                                request.codiceVisibilita = visibilita
                                userViewModel?.changeConsent(request)
                            }else{
                                val request = ModifyConsentRequest()
                                request.fiscalCode = selectedUser
                                request.alimentazione = true
                                request.consultazione = false
                                request.recuperoStorico = true
                                request.consegnaFSE = consegnaFSE
                                userViewModel?.changeConsent(request)
                            }

                        },
                        {
                            // "consegna" and "consensi" open their web views and mark consent as
                            // changed so the pager returns on the consent tab; any other key is
                            // ignored.
                            it ->
                            when (it){
                                "consegna" -> {
                                    hasToSetCards=true
                                    hasConsentChanged=true
                                    findNavController().navigate(R.id.action_settingsProfileFragment_to_consegnaWebViewFragment)
                                }
                                "consensi" -> {
                                    hasToSetCards=true
                                    hasConsentChanged=true
                                    findNavController().navigate(R.id.action_settingsProfileFragment_to_consensiWebViewFragment)
                                }
                                else -> {
                                    //do nothing
                                }
                            }
                        })

                viewpager.adapter = viewpagerAdapter

                // Tab labels are chosen by the position constants; a position matching none of
                // them keeps an empty label.
                TabLayoutMediator(tabs, viewpager) { tab, position ->
                    viewpager.setCurrentItem(tab.position, true)
                    when (position) {
                        DATI -> tab.text = getString(R.string.data_label)
                        MEDICI -> tab.text = getString(R.string.doctors_label)
                        CONSENSI -> tab.text = getString(R.string.consensus_label)
                        DELEGHE -> tab.text = getString(R.string.delegations_label)

                    }
                }.attach()

                // Swiping is off, so only the tabs change pages.
                viewpager.isUserInputEnabled=false
                // The pager reopens on the consent tab after a consent change or a web-view
                // detour.
                if(hasConsentChanged)
                    viewpager.setCurrentItem(CONSENSI, false)
            }
        })

    }

    /**
     * this function takes the received errors, formats them to match the FHIR standard and posts
     * the error to the uiViewModel
     */
    private fun manageError(outcome: OutcomeFSE){
        // Each FSE error becomes one issue whose code and single coding both carry error.code,
        // with messaggio as the text; null errors give an Outcome with no issues.
        val issueList = arrayListOf<Outcome.Issue>()
        outcome.errors?.forEach { error ->
            issueList.add(
                    Outcome.Issue(
                            error.code,
                            Outcome.Issue.Details(
                                    listOf(
                                            Outcome.Issue.Details.Coding(
                                                    error.code,
                                                    error.messaggio
                                            )
                                    )
                            )
                    )
            )
        }
        val err = Outcome(issueList)

        // Only the first error decides logout: with codes [500, 401] no logout is posted, while
        // [401, 500] posts false to loggedState before the error.
        if(outcome.errors?.firstOrNull()?.code == "403" || outcome.errors?.firstOrNull()?.code == "401"){
            uiViewModel?.loggedState?.postValue(false)
        }
        // The formatted error is posted whether or not a logout was triggered.
        uiViewModel?.errorState?.postValue(Event(err))
    }
    /**
     * Any existing dialog tagged "dialog" is removed in the same transaction so only one is shown,
     * and adding to the back stack lets back undo it; the listener gets the string the dialog
     * returns, used here as a fiscal code.
     */
    internal fun showChangeUserDialog(listener: (String)->Unit) {
        val ft = parentFragmentManager.beginTransaction()
        val prev = parentFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)

        val changeUserDialog = ChangeUserDialogFragment(listener)
        changeUserDialog.show(ft, "dialog")
    }

    override fun userAction(): (() -> Unit)? {
        return null
    }
}
