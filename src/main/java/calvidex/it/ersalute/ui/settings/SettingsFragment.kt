/*
 * Builds the settings screen, which routes the user to profile, operation log, notifications, help
 * and privacy, and offers logout. The profile, log and notification buttons only ask the
 * activity-scoped UserViewModel to fetch data. Navigation happens later, in the observers, when
 * the matching one-shot event reports pending; each observer then marks the event complete. Those
 * three buttons require stored "authorization" account data and otherwise send the user to login
 * with a snackbar. Logout needs a dialog confirmation, then the account is removed, the UI user is
 * reset and the back stack is cleared to home.
 */
package calvidex.it.ersalute.ui.settings

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.utils.ErButton
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.removeAccount
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar

class SettingsFragment : BaseFragment() {

    /**
     * Stays null until onViewCreated, and stays null if the fragment has no activity at that
     * point.
     */
    var userViewModel: UserViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.apply {
            // Uses the activity as owner, so every fragment of this activity shares this instance
            // and its pending events survive this view being recreated.
            userViewModel = ViewModelProvider(this, AndroidViewModelFactory()).get(UserViewModel::class.java)
        }

        // Calling complete() after navigating makes each event act once; without it, re-observing
        // after coming back to this screen would redeliver the stored event and navigate again.
        userViewModel?.profileState?.observe(viewLifecycleOwner) { event ->
            if (event.isPending()) {
                findNavController().navigate(SettingsFragmentDirections.goToSettingsProfile())
                event.complete()
            }
        }

        userViewModel?.operationLogState?.observe(viewLifecycleOwner) { event ->
            if (event.isPending()) {
                findNavController().navigate(SettingsFragmentDirections.actionSettingsFragmentToOperationsLogFragment())
                event.complete()
            }
        }

        userViewModel?.notificationListState?.observe(viewLifecycleOwner) { event ->
            if (event.isPending()) {
                findNavController().navigate(SettingsFragmentDirections.actionSettingsFragmentToNotificationListFragment())
                event.complete()
            }
        }

        userViewModel?.logoutState?.observe(viewLifecycleOwner) { event ->
            if (event.isPending()) {
                // Navigation and complete() run only inside the removeAccount callback, so the
                // event stays pending until account removal has finished.
                requireActivity().removeAccount {
                    uiViewModel?.resetSelectedUser() //resetta utente anche a livello di UI
                    // popUpTo homeFragment inclusive drops everything up to and including the old
                    // home entry and pushes a new one. For a stack of home then settings, only the
                    // new home remains, so Back cannot return to settings.
                    findNavController().navigate(R.id.homeFragment,null, NavOptions.Builder().setPopUpTo(R.id.homeFragment, true).build())
                    event.complete()
                }
            }
        }


        view.findViewById<ErButton>(R.id.button_settings_profile).setOnSingleClickListener {
            // Only the presence of this account value is checked, not its content.
            if(requireContext().getAccountData("authorization") != null) {
                // With no selected user, an empty id is sent; the screen opens once the
                // profileState observer above sees the result.
                userViewModel?.getUserProfile(uiViewModel?.peekSelectedUserId() ?: "") //recupera id utente o prende stringa vuota
            }
            else {
                Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.activity_root), "Effettuare l'accesso", Snackbar.LENGTH_LONG).show()
                // popUpTo on chooseLoginFragment inclusive keeps at most one login screen on the
                // back stack.
                findNavController().navigate(R.id.chooseLoginFragment,null, NavOptions.Builder().setPopUpTo(R.id.chooseLoginFragment, true).build())
            }

        }

        view.findViewById<ErButton>(R.id.button_settings_operation_log).setOnSingleClickListener {
            if(requireContext().getAccountData("authorization") != null) {
                // The operation log screen opens through the operationLogState observer, not here.
                userViewModel?.getOperationLog(uiViewModel?.peekSelectedUserId() ?: "")
            }
            else {
                Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.activity_root), "Effettuare l'accesso", Snackbar.LENGTH_LONG).show()
                findNavController().navigate(R.id.chooseLoginFragment,null, NavOptions.Builder().setPopUpTo(R.id.chooseLoginFragment, true).build())
            }

        }

        view.findViewById<ErButton>(R.id.button_settings_notifications).setOnSingleClickListener {
            if(requireContext().getAccountData("authorization") != null) {
                // The notification list screen opens through the notificationListState observer.
                userViewModel?.getNotificationList(uiViewModel?.peekSelectedUserId() ?: "")
            }
            else {
                Snackbar.make(requireActivity().findViewById<ConstraintLayout>(R.id.activity_root), "Effettuare l'accesso", Snackbar.LENGTH_LONG).show()
                findNavController().navigate(R.id.chooseLoginFragment,null, NavOptions.Builder().setPopUpTo(R.id.chooseLoginFragment, true).build())
            }

        }

        view.findViewById<ErButton>(R.id.button_logout).apply {
            setOnSingleClickListener {
                // Only "Conferma" triggers logout; "Annulla" just closes the dialog.
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.warning_logout))
                    .setNegativeButton("Annulla") { d, n ->
                        d.dismiss()
                    }
                    .setPositiveButton("Conferma") { _, _ ->
                        userViewModel?.logout()
                    }
                    .show()
            }
            // Visibility is computed once, when the view is created, so it changes only when this
            // view is rebuilt.
            this.visibility = if(requireContext().getAccountData("authorization") != null) View.VISIBLE else View.GONE //se non ha un  utenza attiva, nasconde anche il logout dall'app
        }

        view.findViewById<ErButton>(R.id.button_settings_help).setOnSingleClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_guideWebViewFragment)
        }

        view.findViewById<ErButton>(R.id.button_settings_privacy).setOnSingleClickListener {
            findNavController().navigate(SettingsFragmentDirections.actionSettingsFragmentToPrivacyWebViewFragment())
        }

        view.findViewById<TextView>(R.id.text_version).apply {
            // The version shown is read from a string resource.
            text = "Versione: ${getString(R.string.app_version)}"
        }
    }

    /**
     * Supplies the title that BaseFragment asks for through this override.
     */
    override fun getToolbarTitle(): String {
        return getString(R.string.settings_label)
    }
}
